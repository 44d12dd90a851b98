/*
 * Defines the behaviour of a GitHub server entity: it turns GitHub push payloads into change DTOs
 * for a changes processor and looks up single commits on request. Push handling first checks that
 * the repository name and branch match the processor, then hands ChangesProcessorImpl.process a
 * closure that converts the pushed commits, tags them with the logical branch and drops skipped
 * ones. Commit authors are matched to users by email through resolveUser, which yields a
 * user/reason pair that toDto uses to decide whether a commit is kept. The integration can be
 * switched off for the whole JVM with a system property, which overrides each server's enabled
 * flag.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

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
import jetbrains.youtrack.integration.github.rest.GitHubCommit;
import jetbrains.youtrack.integration.github.rest.GitHubPushPayload;
import jetbrains.youtrack.integration.github.rest.GitHubRepository;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

import org.eclipse.egit.github.core.Commit;
import org.eclipse.egit.github.core.CommitUser;
import org.eclipse.egit.github.core.RepositoryCommit;

public class GithubServerImpl extends GithubCloneServerImpl {
  private static final String __ENTITY_TYPE__ = "GithubServer";
  public static final String URL = "https://github.com";
  /**
   * Boolean.getBoolean reads the system property once, when the class loads, and is true only when
   * the property's value is "true" in any letter case.
   */
  public static final boolean DISABLE_GITHUB_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableGithubIntegration");

  public GithubServerImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // With no url given, the server is created with the public GitHub address.
    return super._constructor(GithubServerImpl.URL, _entityType_);
  }

  @Override
  protected Entity _constructor(String url, String _entityType_) {
    return super._constructor(url, _entityType_);
  }

  @Override
  public void process(final Entity processor, Object payload, final Entity entity) {
    // The payload must be a GitHubPushPayload, otherwise the cast throws a ClassCastException.
    final GitHubPushPayload pushPayload = (GitHubPushPayload) payload;
    GitHubRepository repository = pushPayload.getRepository();
    // The repository names are compared ignoring case, so "Owner/Repo" matches "owner/repo"; on a
    // mismatch the error is logged and nothing is processed.
    if (!(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).getFullName(processor).equalsIgnoreCase(repository.getFullName()))) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Processor is not set to process changes from repository " + repository.getFullName(), processor);
      return;
    }
    String branch = pushPayload.getRef();
    // A null result means the pushed ref matches no branch spec; the commit SHAs are then logged
    // joined by commas, for example "a1,b2", and the push is ignored.
    final String logicalBranch = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).matchesBranchSpec(branch, processor);
    if (logicalBranch == null) {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(IterableUtils.join(ListSequence.fromList(pushPayload.getCommits()).select(new ISelector<GitHubCommit, String>() {
        public String select(GitHubCommit it) {
          return it.getSha();
        }
      }), ","), branch, processor);
      return;
    }
    // Holding the list in a wrapper lets the closure below reset it to null.
    final Wrappers._T<List<GitHubCommit>> commits = new Wrappers._T<List<GitHubCommit>>(pushPayload.getCommits());
    // The processor calls this closure with a processor entity; each commit is converted with the
    // committers group check turned on, so commits whose author is outside the group come back as
    // null and are filtered out.
    _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity> commitsFilter = new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      public Iterable<CommonChangeDTO> invoke(Entity cp) {
        Iterable<CommonChangeDTO> dtos = ListSequence.fromList(commits.value).select(new ISelector<GitHubCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(GitHubCommit it) {
            return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).toDto(DnqUtils.cast(cp, "GithubRepo"), it, true, entity);
          }
        }).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        Sequence.fromIterable(dtos).visitAll(new IVisitor<CommonChangeDTO>() {
          public void visit(CommonChangeDTO it) {
            it.branch = logicalBranch;
          }
        });
        // the commit list is no longer needed once converted
        commits.value = null;
        return dtos;
      }
    };
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(commitsFilter, processor);
  }

  /**
   * Tries the processors in order and returns the first repo's commit matching the version; it
   * returns null when no repo has it or processors is empty.
   */
  public CommonChangeDTO getChange(Iterable<Entity> processors, final String version, final Entity entity) {
    final GitHubRest rest = ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).getRest(entity);
    for (Entity processor : processors) {
      final Entity repo = DnqUtils.cast(processor, "GithubRepo");
      final RepositoryCommit rc = rest.getCommit(repo, version);
      if (rc != null) {
        final Commit commit = rc.getCommit();
        // The SHA is copied from the RepositoryCommit onto the inner Commit because toDto and the
        // DTO read it from the Commit.
        commit.setSha(rc.getSha());
        // The committers group check is off here, so a looked-up commit is never skipped for that
        // reason.
        return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).toDto(repo, commit, false, entity);
      }
    }
    return null;
  }

  /**
   * A commit with no matched user still yields a DTO carrying a null user and the reason; only
   * when a user is found, the check is enforced and the reason is VCS_NOT_IN_COMMITTERS_GROUP is
   * the commit skipped with a null result.
   */
  private CommonChangeDTO toDto(final Entity repo, final Commit c, final boolean enforceCommittersGroup, final Entity entity) {
    final Tuples._2<Entity, Entity> u = ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).resolveUser(repo, c.getAuthor(), entity);
    if (EntityOperations.equals(u._0(), null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + (c.getAuthor() == null ? "" : c.getAuthor().getName()), repo);
    } else if (enforceCommittersGroup && isEqual(u._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logInfo("Skipping commit " + c.getSha() + " by " + c.getAuthor().getName() + " since they do not belong to the commiters group", repo);
      return null;
    }
    return new GithubChangeDTO(null, u._0(), u._1(), null, c, repo);
  }

  /**
   * Returns a null user plus a reason when the commit has no author data or no email (null or
   * empty); otherwise the email lookup is delegated with the reasons to use for not found, not
   * unique and not in the committers group.
   */
  private Tuples._2<Entity, Entity> resolveUser(Entity cp, CommitUser commitUser, final Entity entity) {
    if (commitUser == null) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NoUserReasonImpl.GITHUB_NO_USER_INFO_PROVIDED.get());
    }
    final String authorEmail = commitUser.getEmail();
    if (authorEmail == null || authorEmail.length() == 0) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NoUserReasonImpl.GITHUB_NO_EMAIL.get());
    }
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneServer")).resolveUser(authorEmail, cp, NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.GITHUB_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), entity);
  }

  @Override
  public String getType(Entity entity) {
    return "GitHub";
  }

  @Override
  public Entity createRepo(final Entity p, final Entity entity) {
    final Entity result = GithubRepoImpl.constructor();
    DirectedAssociationSemantics.setToOne(result, "project", p);
    return result;
  }

  @Override
  public boolean isEnabled(final Entity entity) {
    // The system property wins: when it is set, the stored enabled flag is not read.
    return !(DISABLE_GITHUB_INTEGRATION) && (Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null);
  }

  private GitHubRest getRest(final Entity entity) {
    return new GitHubRest((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null), AssociationSemantics.getToOne(entity, "sslKey"));
  }

  public static Entity constructor() {
    return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(null, GithubServerImpl.__ENTITY_TYPE__))._constructor(GithubServerImpl.__ENTITY_TYPE__);
  }

  public static Entity constructor(String url) {
    return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(null, GithubServerImpl.__ENTITY_TYPE__))._constructor(url, GithubServerImpl.__ENTITY_TYPE__);
  }

  /**
   * Equality that accepts null: two nulls are equal, and a null is never equal to a non-null
   * value.
   */
  private static boolean isEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
