// Stand-in for the MPS collections runtime: a filter callback.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T t);
}
