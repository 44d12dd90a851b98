// Stand-in for the MPS collections runtime: a set that is also a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends ISequence<T>, Set<T> {
  default T addElement(T t) {
    add(t);
    return t;
  }
}
