// Stand-in for the host's Refactoring: a one-time data migration, applied at start unless ApplicationMetaData records it.
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;

public abstract class Refactoring {
  public String getName() {
    return getClass().getSimpleName();
  }

  public abstract void apply(Entity applicationMetaData);
}
