/*
 * Persistent behaviour for GitLab server entities. An incoming push payload is checked against a
 * given processor: the repository full name must match and the ref must fit its branch spec. The
 * pushed commits are then turned into change DTOs with resolved YouTrack users and handed to the
 * generic ChangesProcessor. The server also creates processor entities for projects, fetches one
 * commit by version across processors, and reports whether it is enabled, which a JVM system
 * property can switch off for all servers. Calls between methods go through
 * DnqUtils.getPersistentClassInstance, so run() must have registered the instance first.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitLabCommit;
import jetbrains.youtrack.integration.github.rest.GitLabHookPayload;
import jetbrains.youtrack.integration.github.rest.GitLabRepository;
import jetbrains.youtrack.integration.github.rest.GitLabRest;
import jetbrains.youtrack.integration.github.rest.GitLabRestV4;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

public class GitLabServerImpl extends GithubCloneServerImpl {

  private static String __ENTITY_TYPE__ = "GitLabServer";

  /**
   * Address used when a server is constructed without an explicit url.
   */
  public static final String URL = "https://gitlab.com";
  /**
   * Read once when the class loads; when the system property is "true", isEnabled returns false
   * whatever the entity's own flag says.
   */
  public static final boolean DISABLE_GITLAB_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableGitLabIntegration");

  @Override
  public void run() {
    DnqUtils.<GitLabServerImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(URL, _entityType_);
  }

  @Override
  protected Entity _constructor(String url, String _entityType_) {
    return super._constructor(url, _entityType_);
  }

  @Override
  public void process(final Entity processor, Object payload, final Entity entity) {
    // The payload must be a GitLabHookPayload; any other type throws ClassCastException here.
    final GitLabHookPayload pld = (GitLabHookPayload) payload;
    final GitLabRepository repository = pld.repository;
    // Without a repository the push cannot be matched to the processor, so it is logged against
    // the processor and dropped.
    if (repository == null) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Repository is not set in GitLab response for project: " + pld.projectId + ", ref: " + pld.ref, processor);
      return;
    }

    String fullNameFromPayload;
    // The project's path with namespace is preferred; the repository homepage is parsed only when
    // no project is given.
    if (pld.project != null) {
      fullNameFromPayload = pld.project.pathWithNamespace;
    } else {
      String homepage = repository.homepage;
      fullNameFromPayload = StringUtils.substring(homepage, (homepage.lastIndexOf("/", homepage.lastIndexOf("/") - 1) + 1));
    }
    // Case-insensitive, so "Group/App" matches a processor full name "group/app"; any mismatch is
    // logged and the payload ignored.
    if (!(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).getFullName(processor).equalsIgnoreCase(fullNameFromPayload))) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Processor is not set to process changes from repository " + fullNameFromPayload, processor);
      return;
    }

    final String branch = pld.ref;
    // Yields the logical branch name for the pushed ref, or null when the ref lies outside the
    // processor's branch spec.
    final String logicalBranch = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).matchesBranchSpec(branch, processor);
    if (logicalBranch == null) {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(IterableUtils.join(ListSequence.fromList(pld.commits).<String>select(new ISelector<GitLabCommit, String>() {
        public String select(GitLabCommit it) {
          return it.id;
        }
      }), ","), branch, processor);
      return;
    }

    // Mutable holder so the anonymous callback below can clear the commit list after use.
    final Wrappers._T<List<GitLabCommit>> commits = new Wrappers._T<List<GitLabCommit>>(pld.commits);
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      // Called back by the ChangesProcessor with the processor entity; each commit is converted
      // with the committers-group check on, and commits that come back null are dropped.
      public Iterable<CommonChangeDTO> invoke(Entity cp) {
        Iterable<CommonChangeDTO> dtos = Sequence.fromIterable(ListSequence.fromList(commits.value).select(new ISelector<GitLabCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(GitLabCommit it) {
            return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).toDto(it, cp, true, entity);
          }
        })).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        // Each kept DTO gets the logical branch name rather than the raw ref.
        Sequence.fromIterable(dtos).visitAll(new IVisitor<CommonChangeDTO>() {
          public void visit(CommonChangeDTO it) {
            it.branch = logicalBranch;
          }
        });
        // toListSequence already materialised the converted DTOs, so clearing the holder only
        // releases the commit list and does not change what is returned.
        commits.value = null;
        return dtos;
      }
    }, processor);
  }

  /**
   * Builds the DTO for one commit; enforceCommittersGroup is true on the push path and false in
   * getChange.
   */
  private CommonChangeDTO toDto(GitLabCommit glc, Entity cp, boolean enforceCommittersGroup, Entity entity) {
    // The pair holds the resolved user (or null) and the reason no user was linked.
    Tuples._2<Entity, Entity> u = ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).resolveUser(DnqUtils.<Entity>cast(cp, "GitLabChangesProcessor"), glc.getAuthorName(), glc.getAuthorEmail(), entity);
    // An unresolved author is only logged at debug level; the commit is still kept and carries its
    // no-user reason.
    if (EntityOperations.equals(u._0(), null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + glc.authorName, cp);
    } else if (enforceCommittersGroup && equalsNullSafe(u._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logInfo("Skipping commit " + glc.id + " by " + glc.getAuthorName() + " since they do not belong to the commiters group", cp);
      // Null tells the caller to drop the commit; process filters these out.
      return null;
    }
    // No issue is attached at this point, hence the null first argument.
    return new GitLabChangeDTO(null, u._0(), u._1(), glc, cp);
  }

  private Tuples._2<Entity, Entity> resolveUser(Entity cp, String authorName, String authorEmail, Entity entity) {
    // Checks run in order: missing author name, then missing or empty email, then lookup by email
    // in the parent, each giving a GitLab-specific reason.
    if (authorName == null) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.GITLAB_NO_USER_INFO_PROVIDED.get());
    }
    if (authorEmail == null || authorEmail.length() == 0) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.GITLAB_NO_EMAIL.get());
    }
    // The parent resolves by email alone; the author name only serves the null check above.
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneServer")).resolveUser(authorEmail, cp, NoUserReasonImpl.GITLAB_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.GITLAB_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), entity);
  }

  @Override
  public String getType(Entity entity) {
    return "GitLab";
  }

  @Override
  public Entity createRepo(Entity p, Entity entity) {
    // The processor comes from its own factory and is then linked to project p.
    Entity result = GitLabChangesProcessorImpl.constructor();
    DirectedAssociationSemantics.setToOne(result, "project", p);
    return result;
  }

  /**
   * Tries processors in order and returns the DTO for the first one whose project holds the
   * commit; returns null when none does or the iterable is empty.
   */
  public CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity entity) {
    GitLabRest rest = null;
    for (Entity processor : processors) {
      Entity cp = DnqUtils.<Entity>cast(processor, "GitLabChangesProcessor");
      // One client is built from the first processor's token and reused for the rest, though each
      // getCommit call still passes that processor's own token.
      if (rest == null) {
        rest = ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).getRest((String) PrimitiveAssociationSemantics.<Object>get(cp, "token", String.class, null), entity);
      }
      GitLabCommit commit = rest.getCommit((String) PrimitiveAssociationSemantics.<Object>get(cp, "token", String.class, null), (String) PrimitiveAssociationSemantics.<Object>get(cp, "id", String.class, null), version);
      if (commit != null) {
        // No committers-group check here, so a commit by an author outside the group still yields
        // a DTO.
        return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).toDto(commit, processor, false, entity);
      }
    }
    return null;
  }

  private GitLabRest getRest(String token, Entity entity) {
    // Here the entity is the server itself, so url and sslKey are read directly from it.
    return GitLabRestV4.get((String) PrimitiveAssociationSemantics.<Object>get(entity, "url", String.class, null), token, AssociationSemantics.<Entity>getToOne(entity, "sslKey"));
  }

  @Override
  public boolean isEnabled(Entity entity) {
    // The system-property switch is checked before the stored "enabled" flag.
    return !(DISABLE_GITLAB_INTEGRATION) && (Boolean) PrimitiveAssociationSemantics.<Object>get(entity, "enabled", Boolean.class, null);
  }

  public static Entity constructor() {
    return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String url) {
    // Same as constructor() but with a caller-supplied server url in place of URL.
    return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // True when both are null or when a.equals(b) holds.
    return (a != null) ?
      a.equals(b) :
      a == b;
  }

}
