/*
 * Holds one branch's name as deserialized from a GitLab branch list.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabBranch {
  public String name;
}
