/*
 * GitLab user fields; getUserName reads username, commits read name and email.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabUser {
  public String username;
  public String name;
  public String email;
}
