/*
 * Holds the behaviour of a Bitbucket repository processor entity. It reads the processor's stored
 * login, password, owner and slug or name, and builds REST clients from the linked server's url
 * and SSL key to create and delete hooks, check commits and build commit URLs. Incoming changes
 * enter through process, which stops for disabled repositories and otherwise runs doProcess and
 * then records the sync time. Each change goes further only if its branch matches the branch spec.
 * Other instances are looked up through DnqUtils.getPersistentClassInstance, so run must register
 * this one before the static constructor is called.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.BitBucketRest;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import org.apache.commons.lang.StringUtils;

public class BitBucketChangesProcessorImpl extends GithubCloneChangesProcessorImpl {
  /**
   * Registry key used by run to register this instance and by constructor to find it again.
   */
  private static String __ENTITY_TYPE__ = "BitBucketChangesProcessor";

  public BitBucketChangesProcessorImpl() {
  }

  public void run() {
    // The static constructor below finds this instance only after this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    // Passes the first BitBucketServer entity from the query as the server of the new processor.
    return super._constructor(QueryOperations.getFirst(QueryOperations.queryGetAll("BitBucketServer")), entityType);
  }

  public void process(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity cp) {
    // A disabled repository is only logged: nothing is processed and the sync time is not updated.
    if (!isEnabled(cp)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logInfo("Repo disabled. Return", cp);
      return;
    }

    doProcess(changesProvider, cp);
    // Reached only after doProcess returns normally, so an exception there leaves the sync time
    // unchanged.
    setSynchrinizedAt(cp);
  }

  protected void processChange(CommonChangeDTO c, Entity cp) {
    // matchesBranchSpec returns the matching spec or null. On a match the change's branch is
    // replaced by the returned value before the parent processes it. A non-matching change is
    // logged and dropped.
    String branchSpec = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "GithubCloneChangesProcessor")).matchesBranchSpec(c.branch, cp);
    if (branchSpec != null) {
      c.branch = branchSpec;
      super.processChange(c, cp);
    } else {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(c.version, c.branch, cp);
    }
  }

  public String getFullName(final Entity processor) {
    // Upper-cases the first character of the owner and keeps the rest, so "acme" becomes "Acme". A
    // null or empty owner gives "".
    String owner = isEmpty((String) PrimitiveAssociationSemantics.get(processor, "repoOwnerName", String.class, null)) ? "" : StringUtils.substring((String) PrimitiveAssociationSemantics.get(processor, "repoOwnerName", String.class, null), 0, 1).toUpperCase() + StringUtils.substring((String) PrimitiveAssociationSemantics.get(processor, "repoOwnerName", String.class, null), 1);
    String name = ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "BitBucketChangesProcessor")).getHandle(processor);
    // Lower-cases a non-empty handle, so owner "acme" with slug "MyRepo" yields "Acme/myrepo".
    return owner + "/" + (name != null && name.length() > 0 ? name.toLowerCase() : name);
  }

  protected long doCreateHook(final Entity cp) {
    // Sends the stored login, password, owner, handle and the key of the linked apiKey entity, and
    // returns the hook id from the REST call.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getRest(cp).createHook((String) PrimitiveAssociationSemantics.get(cp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "repoOwnerName", String.class, null), ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getHandle(cp), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "apiKey"), "key", String.class, null));
  }

  /**
   * Deletes the hook by the stored hookId, using the credentials passed in rather than the stored
   * ones.
   */
  protected void doDeleteHook(CredentialsDto credentials, final Entity cp) {
    ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getRest(cp).deleteHook((Long) PrimitiveAssociationSemantics.get(cp, "hookId", Long.class, null), credentials.getLogin(), credentials.getPassword(), (String) PrimitiveAssociationSemantics.get(cp, "repoOwnerName", String.class, null), ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getHandle(cp));
  }

  public String getUrlString(String hash, final Entity cp) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "server"), "url", String.class, null) + (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "server"), "url", String.class, null)).endsWith("/") ? "" : "/") + ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getFullName(cp).replace(" ", "-") + "/commits/" + hash;
  }

  public boolean isCommitThere(String hash, final Entity cp) {
    // True when the REST lookup with the stored credentials returns a commit.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getRest(cp).getCommit((String) PrimitiveAssociationSemantics.get(cp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "repoOwnerName", String.class, null), ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "BitBucketChangesProcessor")).getHandle(cp), hash) != null;
  }

  public void setCredentials(CredentialsDto credentials, Entity cp) {
    // Stores only the login and password. A token in the credentials is not kept.
    PrimitiveAssociationSemantics.set(cp, "login", credentials.getLogin(), String.class);
    PrimitiveAssociationSemantics.set(cp, "password", credentials.getPassword(), String.class);
  }

  public CredentialsDto getCredentials(Entity cp) {
    // Builds a login and password pair, so the token of the result stays null.
    return new CredentialsDto((String) PrimitiveAssociationSemantics.get(cp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "password", String.class, null));
  }

  private BitBucketRest getRest(Entity cp) {
    // Creates a new client on each call from the linked server's url and sslKey entity.
    return new BitBucketRest((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "server"), "url", String.class, null), AssociationSemantics.getToOne(AssociationSemantics.getToOne(cp, "server"), "sslKey"));
  }

  String getHandle(final Entity cp) {
    String slug = (String) PrimitiveAssociationSemantics.get(cp, "slug", String.class, null);
    // Prefers the slug and falls back to repoName only when the slug is null, so an empty slug is
    // still used.
    return ((slug == null) ? (String) PrimitiveAssociationSemantics.get(cp, "repoName", String.class, null) : slug);
  }

  public CommonChangeDTO toDto(final Entity it, Entity cp) {
    // Ignores cp and rebuilds the DTO from the stored change entity alone.
    return new BitBucketChangeDTO(it);
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static Entity constructor() {
    // Depends on run having registered an instance under the entity type.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
