// Stand-in for the host's ApplicationMetaData persistent class: names of applied refactorings, comma-separated in `appliedRefactorings`.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Arrays;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  public void saveAsAppliedRefactoring(String name, Entity metaData) {
    String applied = (String) metaData.getProperty("appliedRefactorings");
    metaData.setProperty("appliedRefactorings", applied == null ? name : applied + "," + name);
  }

  // Whether an ApplicationMetaData entity records the refactoring as applied.
  public boolean isApplied(String name) {
    for (Entity metaData : MemoryStore.getAll("ApplicationMetaData")) {
      String applied = (String) metaData.getProperty("appliedRefactorings");
      if (applied != null && Arrays.asList(applied.split(",")).contains(name)) {
        return true;
      }
    }
    return false;
  }
}
