// Stand-in for the host's legacy REST marshaller base of integrations (jetbrains.youtrack.integration.rest.IntegrationMarshaller).
package jetbrains.youtrack.integration.rest;

import java.util.Map;

public abstract class IntegrationMarshaller<T> {
  public abstract Map<String, String> getAdditionalParams(T t);

  public abstract void setAdditionalParams(T t, Map<String, String> params);

  public boolean allowModification(T t) {
    return false;
  }

  public boolean allowRemoval(T t) {
    return false;
  }
}
