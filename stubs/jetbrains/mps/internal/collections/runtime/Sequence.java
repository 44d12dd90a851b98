// Stand-in for the MPS collections runtime: wraps an iterable (null: empty) as a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collections;

public class Sequence {
  public static <T> ISequence<T> fromIterable(Iterable<T> it) {
    if (it instanceof ISequence) {
      return (ISequence<T>) it;
    }
    return it == null ? Collections::emptyIterator : it::iterator;
  }
}
