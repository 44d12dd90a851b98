// Stand-in for Xodus' TransientEntity: MemoryStore's entities implement it.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

/**
 * Declares nothing beyond Entity here, unlike Xodus' TransientEntity, which adds methods of its
 * own.
 */
public interface TransientEntity extends Entity {
}
