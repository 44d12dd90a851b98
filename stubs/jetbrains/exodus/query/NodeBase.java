// Stand-in for Xodus' query tree node: a condition on an entity, used by QueryOperations.query.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public abstract class NodeBase {
  public abstract boolean matches(Entity e);
}
