/*
 * Bound form of a GitHub push event body: the repository, the pushed commits and the ref. Its
 * setters return this so a payload can be built in one chained expression.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.List;

public class GitHubPushPayload {
  private GitHubRepository repository;
  private List<GitHubCommit> commits;
  /**
   * The ref as delivered, for example a full refs/heads/ path; it is not split here.
   */
  private String ref;


  public GitHubRepository getRepository() {
    return repository;
  }


  public GitHubPushPayload setRepository(GitHubRepository value) {
    repository = value;
    return this;
  }


  public List<GitHubCommit> getCommits() {
    return commits;
  }


  public GitHubPushPayload setCommits(List<GitHubCommit> value) {
    commits = value;
    return this;
  }


  public String getRef() {
    return ref;
  }


  public GitHubPushPayload setRef(String value) {
    ref = value;
    return this;
  }
}
