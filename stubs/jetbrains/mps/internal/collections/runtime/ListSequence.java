// Stand-in for the MPS collections runtime: a read-only list sequence over the wrapped list (null: empty).
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements IListSequence<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list == null ? new ArrayList<>() : list;
  }

  public static <T> IListSequence<T> fromList(List<T> list) {
    return list instanceof IListSequence ? (IListSequence<T>) list : new ListSequence<>(list);
  }

  /**
   * Returns the filled list unwrapped, unlike MPS, whose version returns an IListSequence.
   */
  public static <T> List<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    if (values != null) {
      values.forEach(list::add);
    }
    return list;
  }

  public T get(int i) {
    return list.get(i);
  }

  public int size() {
    return list.size();
  }
}
