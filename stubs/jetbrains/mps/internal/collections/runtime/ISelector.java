// Stand-in for the MPS collections runtime: a mapping callback.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T t);
}
