/*
 * Repository block of a GitLab hook payload, holding only its homepage.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabRepository {
  public String homepage;
}
