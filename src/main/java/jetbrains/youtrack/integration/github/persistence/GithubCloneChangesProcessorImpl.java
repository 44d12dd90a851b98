/*
 * Base persistence logic for a repository changes processor tied to a hosting server. _constructor
 * links the server, enables the processor, sets its committers to the group that
 * findCommittersGroup returns and gives it a new ApiKey entity with a random UUID key. The remote
 * webhook lifecycle is split between these template methods and the abstract do-methods.
 * createHook stores the id that doCreateHook returns as hookId, and deleteHook, which destructor
 * calls, passes on to doDeleteHook only when a nonzero id is stored. Calls between methods go
 * through the persistent class instance looked up for the entity, not through this.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.UUID;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.misc.BranchSpec;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

public abstract class GithubCloneChangesProcessorImpl extends ChangesProcessorImpl {
  public GithubCloneChangesProcessorImpl() {
    super();
  }

  /**
   * The committers group is looked up after the server and enabled flag are set. Every call
   * creates a fresh ApiKey, so no two processors share a key; the tests expect this key as the
   * apiKey parameter of the processor's hook URL.
   */
  protected Entity _constructor(Entity server, String _entityType_) {
    final Entity result = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(result, "server", server);
    PrimitiveAssociationSemantics.set(result, "enabled", true, Boolean.class);
    DirectedAssociationSemantics.setToOne(result, "committers", ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(result, "GithubCloneChangesProcessor")).findCommittersGroup(result));
    final Entity apiKey = MemoryStore.newEntity("ApiKey");
    PrimitiveAssociationSemantics.set(apiKey, "key", UUID.randomUUID().toString(), String.class);
    DirectedAssociationSemantics.setToOne(result, "apiKey", apiKey);
    return result;
  }

  /**
   * Joins owner and repository with a slash, so owner octo and repository demo give octo/demo; a
   * missing property appears as the text null.
   */
  public String getFullName(final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "repoOwnerName", String.class, null) + "/" + (String) PrimitiveAssociationSemantics.get(entity, "repoName", String.class, null);
  }

  /**
   * The stored specification is passed first and the branch name second; the String that
   * BranchSpec.match gives back is returned as it is.
   */
  public String matchesBranchSpec(String branch, final Entity entity) {
    return BranchSpec.match((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null), branch);
  }

  /**
   * Writes an info entry through the ChangesProcessor instance, naming the skipped versions, the
   * branch and the stored specification.
   */
  public void logBranchDoesNotMatch(String versions, String branch, final Entity entity) {
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("Changes " + versions + " skipped: branch " + branch + " does not match the branch specification " + (String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null), entity);
  }

  @Override
  public void createHook(final Entity entity) {
    // The id stored here is what deleteHook later checks before asking for the remote hook to be
    // deleted.
    PrimitiveAssociationSemantics.set(entity, "hookId", ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).doCreateHook(entity), Long.class);
  }

  /**
   * A null or zero hookId means no hook is recorded, and nothing remote is touched. Null
   * credentials fall back to getCredentials, which is how destructor calls this method.
   */
  public void deleteHook(CredentialsDto credentials, final Entity entity) {
    Long hookId = (Long) PrimitiveAssociationSemantics.get(entity, "hookId", Long.class, null);
    if (hookId != null && hookId != 0) {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).doDeleteHook((credentials == null ? ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).getCredentials(entity) : credentials), entity);
    }
  }

  /**
   * An exception from doDeleteHook is not caught here, so it reaches whoever removes the entity.
   */
  @Override
  public void destructor(final Entity entity) {
    ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).deleteHook(null, entity);
  }

  /**
   * Ignores the processor and returns the first UserGroup whose name is All Users.
   */
  public Entity findCommittersGroup(final Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query((String) null, "UserGroup", new PropertyEqual("name", "All Users")));
  }

  public abstract String getUrlString(String hash, final Entity entity);

  public abstract boolean isCommitThere(String hash, final Entity entity);

  /**
   * Creates the webhook on the hosting service and returns its id, which createHook stores as
   * hookId.
   */
  protected abstract long doCreateHook(final Entity entity);

  /**
   * Reached only through deleteHook, and only when a nonzero hookId is stored.
   */
  protected abstract void doDeleteHook(CredentialsDto credentials, final Entity entity);

  public abstract void setCredentials(CredentialsDto credentials, final Entity entity);

  public abstract CredentialsDto getCredentials(final Entity entity);
}
