// Stand-in for the host's reasons why a VCS change has no user (jetbrains.youtrack.integration.vcs.NoUserReasonImpl).
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NoUserReasonImpl extends BasePersistentClassImpl {
  private static final List<Reason> ALL = new ArrayList<Reason>();
  private static final String NO_INFO = "%s provided no author information for the change.";
  private static final String NO_EMAIL = "%s provided no e-mail address for the change's author.";
  private static final String NOT_FOUND = "No user has the e-mail address of the change's author on %s.";
  private static final String NOT_UNIQUE = "Several users have the e-mail address of the change's author on %s.";

  public static final Reason VCS_NOT_IN_COMMITTERS_GROUP = new Reason("VCS_NOT_IN_COMMITTERS_GROUP", "The author of the %s change is not in the processor's committers group.");
  public static final Reason GITHUB_NO_USER_INFO_PROVIDED = new Reason("GITHUB_NO_USER_INFO_PROVIDED", NO_INFO);
  public static final Reason GITHUB_NO_EMAIL = new Reason("GITHUB_NO_EMAIL", NO_EMAIL);
  public static final Reason GITHUB_NO_USER_FOUND_IN_YOUTRACK = new Reason("GITHUB_NO_USER_FOUND_IN_YOUTRACK", NOT_FOUND);
  public static final Reason GITHUB_USER_NOT_UNIQUE = new Reason("GITHUB_USER_NOT_UNIQUE", NOT_UNIQUE);
  public static final Reason GITLAB_NO_USER_INFO_PROVIDED = new Reason("GITLAB_NO_USER_INFO_PROVIDED", NO_INFO);
  public static final Reason GITLAB_NO_EMAIL = new Reason("GITLAB_NO_EMAIL", NO_EMAIL);
  public static final Reason GITLAB_NO_USER_FOUND_IN_YOUTRACK = new Reason("GITLAB_NO_USER_FOUND_IN_YOUTRACK", NOT_FOUND);
  public static final Reason GITLAB_USER_NOT_UNIQUE = new Reason("GITLAB_USER_NOT_UNIQUE", NOT_UNIQUE);
  public static final Reason BITBUCKET_NO_USER_INFO_PROVIDED = new Reason("BITBUCKET_NO_USER_INFO_PROVIDED", NO_INFO);
  public static final Reason BITBUCKET_NO_RAW_EMAIL = new Reason("BITBUCKET_NO_RAW_EMAIL", "%s gave no e-mail address in the change's raw author.");
  public static final Reason BITBUCKET_NO_USER_BY_EMAIL = new Reason("BITBUCKET_NO_USER_BY_EMAIL", "%s has no user with the change author's e-mail address.");
  public static final Reason BITBUCKET_NO_USER_FOUND_IN_YOUTRACK = new Reason("BITBUCKET_NO_USER_FOUND_IN_YOUTRACK", NOT_FOUND);
  public static final Reason BITBUCKET_USER_NOT_UNIQUE = new Reason("BITBUCKET_USER_NOT_UNIQUE", NOT_UNIQUE);

  public void run() {
    DnqUtils.setPersistentClassInstance("NoUserReason", this);
  }

  public String getDescription(Entity server, Entity reason) {
    String type = server == null ? "VCS" : ((VcsServerImpl) DnqUtils.getPersistentClassInstance(server, "VcsServer")).getType(server);
    String name = (String) PrimitiveAssociationSemantics.get(reason, "name", String.class, null);
    for (Reason r : ALL) {
      if (r.name.equals(name)) {
        return String.format(r.text, type);
      }
    }
    return name;
  }

  public static class Reason {
    private final String name;
    private final String text;

    private Reason(String name, String text) {
      this.name = name;
      this.text = text;
      ALL.add(this);
    }

    public Entity get() {
      for (Entity e : QueryOperations.queryGetAll("NoUserReason")) {
        if (name.equals(PrimitiveAssociationSemantics.get(e, "name", String.class, null))) {
          return e;
        }
      }
      Entity e = MemoryStore.newEntity("NoUserReason");
      e.setProperty("name", name);
      return e;
    }
  }
}
