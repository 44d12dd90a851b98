// Stand-in for the MPS collections runtime: a list that is also a sequence.
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public interface IListSequence<T> extends ISequence<T>, List<T> {
  default int count() {
    return size();
  }

  default T last() {
    return isEmpty() ? null : get(size() - 1);
  }
}
