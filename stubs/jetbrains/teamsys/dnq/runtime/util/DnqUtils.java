// Stand-in for DNQ's DnqUtils: the per-type singletons of the Impl classes, casts and type checks.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;

public class DnqUtils {
  // the singleton of the entity's own type; with no entity, that of the given type
  public static BasePersistentClassImpl getPersistentClassInstance(Entity e, String defaultType) {
    Object instance = e == null ? null : MemoryStore.getClassInstance(e.getType());
    return (BasePersistentClassImpl) (instance != null ? instance : MemoryStore.getClassInstance(defaultType));
  }

  public static <T> void setPersistentClassInstance(String entityType, T instance) {
    MemoryStore.setClassInstance(entityType, instance);
  }

  public static Entity cast(Entity e, String entityType) {
    return e;
  }

  public static boolean _instanceOf(Entity e, String entityType) {
    return e != null && MemoryStore.isSubtype(e.getType(), entityType);
  }
}
