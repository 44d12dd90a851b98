// Stand-in for DNQ's BasePersistentClassImpl: base of the per-type singletons (registered in run()).
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;

public abstract class BasePersistentClassImpl implements Runnable {
  protected Entity _constructor(String type) {
    return MemoryStore.newEntity(type);
  }

  // called by EntityOperations.remove before the entity is deleted
  public void destructor(Entity e) {
  }
}
