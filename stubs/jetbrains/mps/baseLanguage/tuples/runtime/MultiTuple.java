// Stand-in for the MPS tuples runtime: tuple construction.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class MultiTuple {
  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new Tuples._2<>(a, b);
  }
}
