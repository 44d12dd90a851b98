// Stand-in for the MPS collections runtime: a sequence; where/select compute eagerly into a list.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.List;

public interface ISequence<T> extends Iterable<T> {
  /**
   * Filters into a new list at once; MPS's where is lazy and filters while iterating.
   */
  default ISequence<T> where(IWhereFilter<? super T> filter) {
    List<T> result = new ArrayList<>();
    for (T t : this) {
      if (filter.accept(t)) {
        result.add(t);
      }
    }
    return ListSequence.fromList(result);
  }

  default <U> ISequence<U> select(ISelector<? super T, ? extends U> selector) {
    List<U> result = new ArrayList<>();
    for (T t : this) {
      result.add(selector.select(t));
    }
    return ListSequence.fromList(result);
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default IListSequence<T> toListSequence() {
    return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<T>(), this));
  }

  default T first() {
    for (T t : this) {
      return t;
    }
    return null;
  }

  default boolean all(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (!filter.accept(t)) {
        return false;
      }
    }
    return true;
  }
}
