// Stand-in for the MPS collections runtime: string joining.
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<String> it, String separator) {
    return String.join(separator, it);
  }
}
