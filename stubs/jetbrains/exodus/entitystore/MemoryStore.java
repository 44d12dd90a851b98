// Stand-in for the host's Xodus entity store: in-memory entities, the type hierarchy of the Impl classes, listeners.
package jetbrains.exodus.entitystore;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.database.TransientEntity;

public final class MemoryStore {
  private static final Map<String, Object> classes = Collections.synchronizedMap(new LinkedHashMap<>());
  private static final List<Entity> entities = new CopyOnWriteArrayList<>();
  private static final Map<String, Entity> byId = new ConcurrentHashMap<>();
  private static final Map<String, Integer> typeIds = new ConcurrentHashMap<>();
  private static final Map<Entity, List<EntityAdapter<Entity>>> listeners = new ConcurrentHashMap<>();
  private static long lastId;

  private MemoryStore() {
  }

  public static synchronized Entity newEntity(String type) {
    MemEntity e = new MemEntity(type, typeIds.computeIfAbsent(type, t -> typeIds.size()) + "-" + lastId++);
    entities.add(e);
    byId.put(e.id, e);
    return e;
  }

  public static Entity getEntity(String idString) {
    return idString == null ? null : byId.get(idString);
  }

  public static List<Entity> getAll(String type) {
    List<Entity> result = new ArrayList<>();
    for (Entity e : entities) {
      if (isSubtype(e.getType(), type)) {
        result.add(e);
      }
    }
    return result;
  }

  public static boolean isSubtype(String type, String superType) {
    return typeChain(type).contains(superType);
  }

  // the type itself, then its supertypes: the superclasses of its Impl class, minus "Impl"
  public static List<String> typeChain(String type) {
    List<String> chain = new ArrayList<>(List.of(type));
    Object impl = classes.get(type);
    for (Class<?> c = impl == null ? Object.class : impl.getClass().getSuperclass();
         c != Object.class && c != BasePersistentClassImpl.class; c = c.getSuperclass()) {
      chain.add(c.getSimpleName().replaceFirst("Impl$", ""));
    }
    return chain;
  }

  public static void setClassInstance(String type, Object instance) {
    classes.put(type, instance);
  }

  // the type's own singleton, else (abstract type) the first registered one of a subtype
  public static Object getClassInstance(String type) {
    Object instance = classes.get(type);
    if (instance == null) {
      synchronized (classes) {
        for (Map.Entry<String, Object> c : classes.entrySet()) {
          if (isSubtype(c.getKey(), type)) {
            return c.getValue();
          }
        }
      }
    }
    return instance;
  }

  public static void addListener(Entity e, EntityAdapter<Entity> listener) {
    listeners.computeIfAbsent(e, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public static void removeListener(Entity e, EntityAdapter<Entity> listener) {
    List<EntityAdapter<Entity>> list = e == null ? null : listeners.get(e);
    if (list != null) {
      list.remove(listener);
    }
  }

  public static void clear() {
    entities.clear();
    byId.clear();
    listeners.clear();
  }

  private static final class MemEntity implements TransientEntity {
    private final String type;
    private final String id;
    private final Map<String, Comparable> props = new ConcurrentHashMap<>();
    private final Map<String, CopyOnWriteArrayList<Entity>> links = new ConcurrentHashMap<>();

    MemEntity(String type, String id) {
      this.type = type;
      this.id = id;
    }

    // snapshot, given to listeners as the old state
    MemEntity(MemEntity e) {
      this(e.type, e.id);
      props.putAll(e.props);
      e.links.forEach((k, v) -> links.put(k, new CopyOnWriteArrayList<>(v)));
    }

    public String getType() {
      return type;
    }

    public String toIdString() {
      return id;
    }

    public Comparable getProperty(String name) {
      return props.get(name);
    }

    public void setProperty(String name, Comparable value) {
      List<EntityAdapter<Entity>> list = listeners.get(this);
      Entity old = list == null ? null : new MemEntity(this);
      Comparable previous = value == null ? props.remove(name) : props.put(name, value);
      if (list != null && !Objects.equals(previous, value)) {
        for (EntityAdapter<Entity> l : list) {
          // Listeners run synchronously here, inside setProperty and once per changed property,
          // before the caller continues; in Xodus DNQ, updatedAsync is instead called
          // asynchronously after the transaction is committed.
          l.updatedAsync(old, this);
        }
      }
    }

    public Entity getLink(String name) {
      for (Entity e : getLinks(name)) {
        return e;
      }
      return null;
    }

    public void setLink(String name, Entity target) {
      if (target == null) {
        links.remove(name);
      } else {
        links.put(name, new CopyOnWriteArrayList<>(List.of(target)));
      }
    }

    public List<Entity> getLinks(String name) {
      List<Entity> list = links.get(name);
      return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void addLink(String name, Entity target) {
      if (target != null) {
        links.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).addIfAbsent(target);
      }
    }

    public void deleteLink(String name, Entity target) {
      List<Entity> list = links.get(name);
      if (list != null) {
        list.remove(target);
      }
    }

    // also clears the links of other entities to this one
    public boolean delete() {
      if (byId.remove(id) == null) {
        return false;
      }
      entities.remove(this);
      listeners.remove(this);
      for (Entity e : entities) {
        for (List<Entity> list : ((MemEntity) e).links.values()) {
          list.remove(this);
        }
      }
      return true;
    }

    public String toString() {
      return type + "[" + id + "]";
    }
  }
}
