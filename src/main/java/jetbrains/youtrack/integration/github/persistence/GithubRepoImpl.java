/*
 * Defines the behaviour of GithubRepo entities, each a repository on a GitHub server reached
 * through the entity's server association. Methods that need the GitHub REST API build a fresh
 * GitHubRest client from that server's url and sslKey, then create or delete hooks, look up
 * commits, or build commit links. Credentials are kept as the oauthToken and password properties
 * of the repo entity.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class GithubRepoImpl extends GithubCloneChangesProcessorImpl {
  private static final String __ENTITY_TYPE__ = "GithubRepo";

  public GithubRepoImpl() {
    super();
  }

  @Override
  public void run() {
    // Registers this object under the GithubRepo type name, which is the same key the static
    // constructor() uses to find it again.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // A new repo is attached to the first GithubServer entity found, whichever server later
    // creates it.
    return super._constructor(QueryOperations.getFirst(QueryOperations.queryGetAll("GithubServer")), _entityType_);
  }

  @Override
  public String getUrlString(String hash, final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null) + (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null)).endsWith("/") ? "" : "/") + ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).getFullName(entity) + "/commit/" + hash;
  }

  @Override
  protected long doCreateHook(final Entity entity) {
    final long hookId = ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).createHook(entity);
    PrimitiveAssociationSemantics.set(entity, "migrationFailed", false, Boolean.class);
    return hookId;
  }

  @Override
  public boolean isCommitThere(String hash, final Entity entity) {
    return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).getCommit(entity, hash) != null;
  }

  @Override
  protected void doDeleteHook(CredentialsDto credentials, final Entity entity) {
    ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).deleteHook(entity, credentials.getToken());
  }

  @Override
  public void setCredentials(CredentialsDto credentials, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "oauthToken", credentials.getToken(), String.class);
  }

  @Override
  public CredentialsDto getCredentials(final Entity entity) {
    final CredentialsDto dto = new CredentialsDto((String) PrimitiveAssociationSemantics.get(entity, "oauthToken", String.class, null));
    dto.setPassword((String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null));
    return dto;
  }

  /**
   * The repo entity is not used; the change entity alone is wrapped.
   */
  public CommonChangeDTO toDto(Entity change, final Entity entity) {
    return new GithubChangeDTO(change);
  }

  /**
   * Builds a new client on every call, so changes to the server's url or sslKey take effect on the
   * next request.
   */
  private GitHubRest getRest(final Entity entity) {
    return new GitHubRest((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "server"), "sslKey"));
  }

  public static Entity constructor() {
    return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
