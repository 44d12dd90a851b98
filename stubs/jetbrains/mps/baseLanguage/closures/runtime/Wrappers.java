// Stand-in for the MPS closures runtime: mutable holders for captured variables.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _T<T> {
    public T value;

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int(int value) {
      this.value = value;
    }
  }
}
