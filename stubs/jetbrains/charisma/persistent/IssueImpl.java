// Stand-in for the host's Issue persistent class: issue ids <project shortName>-<numberInProject>.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  // The issue with that id, or null.
  public static Entity fromId(String id) {
    int dash = id == null ? -1 : id.lastIndexOf('-');
    if (dash < 0) {
      return null;
    }
    String shortName = id.substring(0, dash);
    String number = id.substring(dash + 1);
    for (Entity issue : MemoryStore.getAll("Issue")) {
      Entity project = issue.getLink("project");
      if (project != null && shortName.equals(project.getProperty("shortName")) && number.equals(String.valueOf(issue.getProperty("numberInProject")))) {
        return issue;
      }
    }
    return null;
  }

  public String getId(Entity issue) {
    return issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject");
  }
}
