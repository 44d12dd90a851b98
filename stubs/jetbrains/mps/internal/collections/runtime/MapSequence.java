// Stand-in for the MPS collections runtime: a map sequence writing through to the wrapped map.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
  private final Map<K, V> map;
  private K[] keys;

  private MapSequence(Map<K, V> map) {
    this.map = map;
  }

  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    return map instanceof IMapSequence ? (IMapSequence<K, V>) map : new MapSequence<>(map);
  }

  public static <K, V> MapSequence<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    MapSequence<K, V> result = new MapSequence<>(map);
    result.keys = keys;
    return result;
  }

  // pairs the keys given to fromMapAndKeysArray with these values; returns the wrapped map
  public Map<K, V> withValues(V... values) {
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    return map;
  }

  public Set<Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }
}
