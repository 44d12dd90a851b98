/*
 * Project namespace; GitLabRest.getRepos matches path against the username and uses full_path in
 * display names.
 */
package jetbrains.youtrack.integration.github.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitLabNamespace {
  public String name;
  public String path;

  @JsonProperty("full_path")
  public String fullPath;
}
