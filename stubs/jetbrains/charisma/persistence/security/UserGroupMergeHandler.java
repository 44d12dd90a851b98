// Stand-in for the host's UserGroupMergeHandler: extension told when a user group is merged into another or deleted.
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;

public interface UserGroupMergeHandler {
  void groupMerged(Entity from, Entity to);

  void groupDeleted(Entity deleted, Entity successor);

  boolean hasUsages(Entity group);
}
