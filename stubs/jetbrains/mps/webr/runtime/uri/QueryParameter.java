// Stand-in for the host's webr QueryParameter: one name=value pair of a page URL built by UrlUtil.
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class QueryParameter {
  private final String name;
  private final String value;

  public QueryParameter(String name, String value, TypeConvertManager typeConvertManager) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
