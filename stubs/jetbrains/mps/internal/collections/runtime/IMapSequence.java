// Stand-in for the MPS collections runtime: a map sequence (used as a plain map).
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends Map<K, V> {
}
