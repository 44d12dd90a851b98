/*
 * Integration marshaller for clone-server entities that exposes no extra parameters: reading
 * returns null rather than an empty map, and writing ignores the given map.
 */
package jetbrains.youtrack.integration.github.tmpRest;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class GithubCloneServerMarshaller extends IntegrationMarshaller<Entity> {
  @Override
  public Map<String, String> getAdditionalParams(Entity t) {
    return null;
  }

  @Override
  public void setAdditionalParams(Entity t, Map<String, String> params) {
  }
}
