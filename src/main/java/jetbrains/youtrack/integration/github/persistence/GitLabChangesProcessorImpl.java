/*
 * Persistent behaviour for GitLab repository processor entities. The processor keeps an access
 * token on the entity. It builds a GitLab REST v4 client from the linked server's URL, that token
 * and the server's SSL key, and uses the client to create and delete webhooks and to look up
 * commits. Each entity-bound method first fetches the registered instance through DnqUtils before
 * calling getRest, so run() must have registered this object under the entity type name
 * beforehand. Commit links are assembled from the server URL, the repository full name and the
 * hash.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitLabRest;
import jetbrains.youtrack.integration.github.rest.GitLabRestV4;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class GitLabChangesProcessorImpl extends GithubCloneChangesProcessorImpl {

  /**
   * Key used both to register this handler in run() and to look it up in constructor(), so the two
   * must stay identical.
   */
  private static String __ENTITY_TYPE__ = "GitLabChangesProcessor";

  @Override
  public void run() {
    // Makes this object the handler that getPersistentClassInstance returns for
    // "GitLabChangesProcessor" entities; constructor() and every REST-backed method depend on it.
    DnqUtils.<GitLabChangesProcessorImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // A new processor is attached to the first GitLabServer entity the query returns, and that
    // server is passed to the parent constructor along with the type.
    return super._constructor(QueryOperations.getFirst(QueryOperations.queryGetAll("GitLabServer")), _entityType_);
  }

  @Override
  public void setCredentials(CredentialsDto credentials, Entity entity) {
    // Only the token of the credentials is persisted, under the "token" property.
    PrimitiveAssociationSemantics.<Object>set(entity, "token", credentials.getToken(), String.class);
  }

  @Override
  public CredentialsDto getCredentials(Entity entity) {
    // Reads back just the stored token; when none is set the DTO is built with null.
    return new CredentialsDto((String) PrimitiveAssociationSemantics.<Object>get(entity, "token", String.class, null));
  }

  @Override
  protected long doCreateHook(Entity entity) {
    // Creates the webhook on the project whose id is stored in "id", authenticating with the
    // stored token and passing the key of the linked apiKey entity; the long from the REST client
    // is returned unchanged.
    return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).createHook((String) PrimitiveAssociationSemantics.<Object>get(entity, "token", String.class, null), (String) PrimitiveAssociationSemantics.<Object>get(entity, "id", String.class, null), (String) PrimitiveAssociationSemantics.<Object>get(AssociationSemantics.<Entity>getToOne(entity, "apiKey"), "key", String.class, null));
  }

  /**
   * Deletes the hook whose id is stored in "hookId", authenticating with the token of the passed
   * credentials rather than the one on the entity.
   */
  @Override
  protected void doDeleteHook(CredentialsDto credentials, Entity entity) {
    ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).deleteHook(credentials.getToken(), (String) PrimitiveAssociationSemantics.<Object>get(entity, "id", String.class, null), (Long) PrimitiveAssociationSemantics.<Object>get(entity, "hookId", Long.class, null));
  }

  @Override
  public boolean isCommitThere(String hash, Entity entity) {
    // The commit counts as present exactly when the REST lookup of that hash in the stored project
    // returns non-null.
    return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).getCommit((String) PrimitiveAssociationSemantics.<Object>get(entity, "token", String.class, null), (String) PrimitiveAssociationSemantics.<Object>get(entity, "id", String.class, null), hash) != null;
  }

  @Override
  public String getUrlString(String hash, Entity entity) {
    return (String) PrimitiveAssociationSemantics.<Object>get(AssociationSemantics.<Entity>getToOne(entity, "server"), "url", String.class, null) + ((((String) PrimitiveAssociationSemantics.<Object>get(AssociationSemantics.<Entity>getToOne(entity, "server"), "url", String.class, null)).endsWith("/") ? "" : "/")) + ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getFullName(entity) + "/commit/" + hash;
  }

  @Override
  public String getFullName(Entity entity) {
    // A non-empty "handle" wins; otherwise the parent's full name is used with every space
    // removed, so "my group/app" becomes "mygroup/app".
    return ((((String) PrimitiveAssociationSemantics.<Object>get(entity, "handle", String.class, null)) != null && ((String) PrimitiveAssociationSemantics.<Object>get(entity, "handle", String.class, null)).length() > 0) ?
      (String) PrimitiveAssociationSemantics.<Object>get(entity, "handle", String.class, null) :
      super.getFullName(entity).replace(" ", "")
    );
  }

  /**
   * A client is requested on every call, from the linked server's URL and SSL key plus this
   * processor's token.
   */
  private GitLabRest getRest(Entity entity) {
    return GitLabRestV4.get((String) PrimitiveAssociationSemantics.<Object>get(AssociationSemantics.<Entity>getToOne(entity, "server"), "url", String.class, null), (String) PrimitiveAssociationSemantics.<Object>get(entity, "token", String.class, null), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(entity, "server"), "sslKey"));
  }

  /**
   * Wraps a stored change entity in a GitLabChangeDTO.
   */
  public CommonChangeDTO toDto(Entity change, Entity entity) {
    return new GitLabChangeDTO(change);
  }

  public static Entity constructor() {
    // Looks up the registered handler and creates a new entity of type GitLabChangesProcessor
    // through it.
    return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
