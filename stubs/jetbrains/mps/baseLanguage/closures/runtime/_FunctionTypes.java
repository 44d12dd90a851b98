// Stand-in for the MPS closures runtime: the function types the plug-in uses.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }

  public interface _return_P2_E0<R, P1, P2> {
    R invoke(P1 p1, P2 p2);
  }
}
