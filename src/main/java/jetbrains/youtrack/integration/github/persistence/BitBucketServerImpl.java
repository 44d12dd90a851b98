/*
 * Handles Bitbucket on the server side. A hook payload is first checked against the processor's
 * repository name. Commits without a branch take one from the last commit, then each commit
 * becomes a change DTO with a resolved user, and the list is handed to ChangesProcessor.process.
 * User resolution pulls an email from the raw author, asks Bitbucket which login owns it, requires
 * that login to match the commit author, and then delegates to the GitHub-clone resolver.
 * getChange searches a set of processors for one commit version.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.BitBucketAbstractCommit;
import jetbrains.youtrack.integration.github.rest.BitBucketCommit;
import jetbrains.youtrack.integration.github.rest.BitBucketCommits;
import jetbrains.youtrack.integration.github.rest.BitBucketRest;
import jetbrains.youtrack.integration.github.rest.BitBucketSingleCommit;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitBucketServerImpl extends GithubCloneServerImpl {
  private static String __ENTITY_TYPE__ = "BitBucketServer";
  /**
   * Read once when the class loads. isEnabled returns its negation.
   */
  public static final boolean DISABLE_BITBUCKET_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableBitBucketIntegration");
  /**
   * Default server url that the entity constructor passes to the parent.
   */
  public static final String URL = "https://bitbucket.org";
  private static final Pattern EMAIL_PATTERN = Pattern.compile("(([a-z0-9!#$%&'*+\\/=?^_`{|}~.-]+)@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*)", Pattern.CASE_INSENSITIVE);
  protected static Log log = LogFactory.getLog(BitBucketServerImpl.class);

  public BitBucketServerImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    return super._constructor(URL, entityType);
  }

  public void process(final Entity processor, Object payload, final Entity srv) {
    final BitBucketCommits bbcs = (BitBucketCommits) payload;
    // getFullName changes the case of the owner and name, so the check ignores case. On a mismatch
    // the method warns and returns without processing anything.
    if (!((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).getFullName(processor).equalsIgnoreCase(bbcs.repository.owner + "/" + bbcs.repository.slug)) {
      if (log.isWarnEnabled()) {
        log.warn("Changes processor " + ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).getFullName(processor) + " does not match the reporsitory " + bbcs.repository.owner + "/" + bbcs.repository.slug);
      }
      return;
    }

    // Wrapped so the anonymous provider below can clear the list after converting it.
    final Wrappers._T<List<BitBucketCommit>> commits = new Wrappers._T<List<BitBucketCommit>>(bbcs.commits);
    // Only for more than one commit, the last commit's branch is copied into every commit whose
    // branch is null. This changes the payload objects, and a single commit with no branch keeps
    // null.
    if (ListSequence.fromList(commits.value).count() > 1) {
      final String branch = ListSequence.fromList(commits.value).last().branch;
      ListSequence.fromList(commits.value).where(new IWhereFilter<BitBucketCommit>() {
        public boolean accept(BitBucketCommit it) {
          return it.branch == null;
        }
      }).visitAll(new IVisitor<BitBucketCommit>() {
        public void visit(BitBucketCommit it) {
          it.branch = branch;
        }
      });
    }

    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      // Called by ChangesProcessor with the processor entity. Commits are converted with the
      // committers group enforced, and null results, meaning skipped commits, are filtered out.
      public Iterable<CommonChangeDTO> invoke(final Entity cp) {
        Iterable<CommonChangeDTO> dtos = ListSequence.fromList(commits.value).<CommonChangeDTO>select(new ISelector<BitBucketCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(BitBucketCommit it) {
            return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).toDto(it, cp, it.author, it.rawAuthor, true, srv);
          }
        }).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        // the commit list is not needed once converted
        commits.value = null;
        return dtos;
      }
    }, processor);
  }

  /**
   * Returns null only when enforceCommittersGroup is set and the reason is
   * not-in-committers-group. Otherwise it returns a DTO with a null issue, carrying the user or
   * the no-user reason.
   */
  private CommonChangeDTO toDto(BitBucketAbstractCommit bbc, final Entity cp, String author, String rawAuthor, boolean enforceCommittersGroup, final Entity srv) {
    Entity proc = DnqUtils.cast(cp, "BitBucketChangesProcessor");
    final Tuples._2<Entity, Entity> u = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).resolveUser(proc, author, rawAuthor, srv);
    // A missing user is only logged at debug level. The DTO is still built, with the reason
    // attached.
    if (EntityOperations.equals(u._0(), null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + (author == null || author.length() == 0 ? "" : author) + " (" + rawAuthor + ")", cp);
    } else if (enforceCommittersGroup && EntityOperations.equals(u._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logInfo("Skipping commit " + bbc.getHash() + " by " + (author == null || author.length() == 0 ? "" : author) + " (" + rawAuthor + ") since they do not belong to the committers group", cp);
      // Skips the commit, and the caller filters out the null.
      return null;
    }
    return new BitBucketChangeDTO(null, u._0(), u._1(), bbc, cp);
  }

  /**
   * Returns a pair of user and reason. A Bitbucket-specific reason with a null user is returned
   * when there is no raw author, no email in it, no Bitbucket login for that email, or a login
   * that differs from the author.
   */
  public Tuples._2<Entity, Entity> resolveUser(Entity bbcp, String author, String rawAuthor, final Entity srv) {
    if (rawAuthor == null || rawAuthor.length() == 0) {
      // An empty or null raw author means there is nothing to match on.
      return MultiTuple.<Entity,Entity>from(DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_INFO_PROVIDED.get());
    }

    String email = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).extractEmail(rawAuthor, srv);

    // No email was found in the raw author text.
    if (email == null || email.length() == 0) {
      return MultiTuple.<Entity,Entity>from(DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_RAW_EMAIL.get());
    } else {
      BitBucketRest rest = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).getRest(srv);
      // finding username by email
      String username = rest.findUserLogin((String) PrimitiveAssociationSemantics.get(bbcp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(bbcp, "password", String.class, null), email);
      if (username == null) {
        return MultiTuple.<Entity,Entity>from(DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_BY_EMAIL.get());
      }
      // The login must equal the commit author, ignoring case. A null author never matches,
      // because equalsIgnoreCase(null) is false.
      if (!username.equalsIgnoreCase(author)) {
        return MultiTuple.<Entity,Entity>from(DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_BY_EMAIL.get());
      }
    }
    // Only an email confirmed against the author gets here. The generic resolver receives it with
    // the Bitbucket-specific failure reasons.
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(srv, "GithubCloneServer")).resolveUser(email, bbcp, NoUserReasonImpl.BITBUCKET_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.BITBUCKET_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), srv);
  }

  private String extractEmail(String rawAuthor, final Entity srv) {
    Matcher matcher = EMAIL_PATTERN.matcher(rawAuthor);
    // Returns the whole first match, or null if there is none.
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

  /**
   * Tries the processors in order and converts the first commit found, without enforcing the
   * committers group. The author username is null when the commit has no linked user. Returns null
   * if no processor has the version.
   */
  public CommonChangeDTO getChange(Iterable<Entity> processors, String version, final Entity srv) {
    BitBucketRest rest = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).getRest(srv);
    for (Entity p : processors) {
      Entity cp = DnqUtils.cast(p, "BitBucketChangesProcessor");
      // Queries with each processor's own credentials, owner and handle, all through one client
      // built from the server.
      BitBucketSingleCommit commit = rest.getCommit((String) PrimitiveAssociationSemantics.get(cp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "repoOwnerName", String.class, null), ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getHandle(cp), version);
      if (commit != null) {
        return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(srv, "BitBucketServer")).toDto(commit, p, (commit.author.user == null ? null : commit.author.user.username), commit.author.raw, false, srv);
      }
    }
    return null;
  }

  public String getType(Entity srv) {
    // Fixed display name, whatever the entity.
    return "Bitbucket";
  }

  public Entity createRepo(Entity p, Entity srv) {
    // Needs the BitBucketChangesProcessor instance to be registered. The new processor is linked
    // to the given project.
    Entity result = BitBucketChangesProcessorImpl.constructor();
    DirectedAssociationSemantics.setToOne(result, "project", p);
    return result;
  }

  public boolean isEnabled(Entity srv) {
    return !DISABLE_BITBUCKET_INTEGRATION;
  }

  private BitBucketRest getRest(Entity srv) {
    // Creates a new client on each call from the server's own url and sslKey link.
    return new BitBucketRest((String) PrimitiveAssociationSemantics.get(srv, "url", String.class, null), AssociationSemantics.getToOne(srv, "sslKey"));
  }

  public static Entity constructor() {
    // Depends on run having registered an instance under this entity type.
    return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
