// Stand-in for the host's webr TypeConvertManager (bean "typeConvertManager"): request text to a parameter's class (String only).
package jetbrains.mps.webr.runtime.converter;

public class TypeConvertManager {
  public Object fromString(String value, String className) {
    if (!String.class.getName().equals(className)) {
      throw new IllegalArgumentException("No conversion to " + className);
    }
    return value;
  }
}
