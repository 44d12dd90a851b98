// Stand-in for the MPS tuples runtime: a pair.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  public static class _2<A, B> {
    private final A a;
    private final B b;

    public _2(A a, B b) {
      this.a = a;
      this.b = b;
    }

    public A _0() {
      return a;
    }

    public B _1() {
      return b;
    }
  }
}
