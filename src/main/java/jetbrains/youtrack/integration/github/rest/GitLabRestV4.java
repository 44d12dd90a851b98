/*
 * Switches GitLabRest to v4 API paths and picks the API version for a server by probing its v4
 * version endpoint.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.WebTarget;

import jetbrains.exodus.entitystore.Entity;

public class GitLabRestV4 extends GitLabRest {
  public GitLabRestV4(String url, Entity sslKey) {
    super(url, sslKey);
  }

  @Override
  protected String apiPrefix() {
    return "api/v4/";
  }

  @Override
  protected WebTarget getReposFromPageWebTarget() {
    // With membership=true, v4 lists only projects the token's user is a member of instead of
    // every visible project.
    return super.getReposFromPageWebTarget().queryParam("membership", true);
  }

  public GitLabVersion getVersion(String token) {
    // Uses a fixed api/v4 path rather than apiPrefix, so the probe in get always targets v4.
    return BitBucketRest.get(addHeaders(wr.path("api/v4/version"), token), GitLabVersion.class);
  }

  public static GitLabRest get(String url, String token, Entity sslKey) {
    GitLabRestV4 gitlabRestV4 = new GitLabRestV4(url, sslKey);
    try {
      gitlabRestV4.getVersion(token);
      return gitlabRestV4;
    } catch (Exception e) {
      // Only a failure caused by NotFoundException falls back to the v3 client; success, or any
      // other error such as a rejected token, keeps the v4 client.
      if (e.getCause() instanceof NotFoundException) {
        return new GitLabRest(url, sslKey);
      } else {
        return gitlabRestV4;
      }
    }
  }

}
