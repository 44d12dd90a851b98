package jetbrains.youtrack.integration.github.rest;

/**
 * Version string returned by the GitLab v4 version endpoint.
 */
public class GitLabVersion {
  public String version;
}
