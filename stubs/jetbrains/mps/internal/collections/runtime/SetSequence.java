// Stand-in for the MPS collections runtime: a set sequence writing through to the wrapped set.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements ISetSequence<T> {
  private final Set<T> set;

  private SetSequence(Set<T> set) {
    this.set = set;
  }

  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    return set instanceof ISetSequence ? (ISetSequence<T>) set : new SetSequence<>(set);
  }

  public Iterator<T> iterator() {
    return set.iterator();
  }

  public int size() {
    return set.size();
  }

  public boolean add(T t) {
    return set.add(t);
  }
}
