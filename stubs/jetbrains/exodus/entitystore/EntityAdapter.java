// Stand-in for Xodus' EntityAdapter: an entity listener, called by MemoryStore after a property change.
package jetbrains.exodus.entitystore;

public class EntityAdapter<T> {
  public void updatedAsync(T old, T current) {
  }
}
