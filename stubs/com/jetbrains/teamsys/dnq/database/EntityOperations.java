// Stand-in for DNQ's EntityOperations: equality, removal (with the type's destructor) and change checks.
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;

public class EntityOperations {
  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static void remove(Entity e) {
    if (e == null) {
      return;
    }
    Object impl = MemoryStore.getClassInstance(e.getType());
    if (impl instanceof BasePersistentClassImpl) {
      ((BasePersistentClassImpl) impl).destructor(e);
    }
    e.delete();
  }

  // old is the snapshot a listener gets: does prop differ from the live entity's?
  public static boolean hasChanges(TransientEntity old, String prop) {
    Entity current = MemoryStore.getEntity(old.toIdString());
    return !Objects.equals(old.getProperty(prop), current == null ? null : current.getProperty(prop));
  }
}
