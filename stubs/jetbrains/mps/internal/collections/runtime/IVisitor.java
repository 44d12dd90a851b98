// Stand-in for the MPS collections runtime: a visiting callback.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T t);
}
