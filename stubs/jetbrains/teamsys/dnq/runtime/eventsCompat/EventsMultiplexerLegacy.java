// Stand-in for DNQ's legacy events multiplexer: per-entity listeners kept by MemoryStore (called synchronously).
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.entitystore.MemoryStore;

public class EventsMultiplexerLegacy {
  private static final EventsMultiplexerLegacy INSTANCE = new EventsMultiplexerLegacy();

  public static EventsMultiplexerLegacy getInstance() {
    return INSTANCE;
  }

  public void addListener(Entity e, EntityAdapter<Entity> listener) {
    MemoryStore.addListener(e, listener);
  }

  public static void removeListenerSafe(Entity e, EntityAdapter<Entity> listener) {
    MemoryStore.removeListener(e, listener);
  }
}
