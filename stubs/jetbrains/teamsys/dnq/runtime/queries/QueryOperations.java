// Stand-in for DNQ's QueryOperations: queries over MemoryStore (subtypes included).
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.exodus.query.NodeBase;

public class QueryOperations {
  public static Iterable<Entity> queryGetAll(String entityType) {
    return MemoryStore.getAll(entityType);
  }

  // a null source means all entities of the type
  @SuppressWarnings("unchecked")
  public static Iterable<Entity> query(Object instanceOrNull, String entityType, NodeBase cond) {
    Iterable<Entity> source = instanceOrNull == null ? MemoryStore.getAll(entityType) : (Iterable<Entity>) instanceOrNull;
    List<Entity> result = new ArrayList<>();
    for (Entity e : source) {
      if (cond == null || cond.matches(e)) {
        result.add(e);
      }
    }
    return result;
  }

  public static Entity getFirst(Iterable<Entity> it) {
    if (it != null) {
      for (Entity e : it) {
        return e;
      }
    }
    return null;
  }

  public static int getSize(Iterable<Entity> it) {
    int size = 0;
    for (Entity e : it == null ? List.<Entity>of() : it) {
      size++;
    }
    return size;
  }

  public static boolean isEmpty(Iterable<Entity> it) {
    return getFirst(it) == null;
  }

  public static Iterable<Entity> exclude(Iterable<Entity> from, Iterable<Entity> what) {
    Set<Entity> excluded = new HashSet<>();
    what.forEach(excluded::add);
    List<Entity> result = new ArrayList<>();
    for (Entity e : from) {
      if (!excluded.contains(e)) {
        result.add(e);
      }
    }
    return result;
  }
}
