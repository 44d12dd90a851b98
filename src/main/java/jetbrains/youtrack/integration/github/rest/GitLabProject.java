/*
 * One GitLab project entry from the paged project listing in GitLabRest.getRepos.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabProject {
  public String path;
  public String id;
  public GitLabUser owner;
  public GitLabNamespace namespace;
}
