package jetbrains.youtrack.integration.github.rest;

import java.util.List;

public class GitHubPushPayload {
  private GitHubRepository repository;
  private java.util.List<GitHubCommit> commits;
  private String ref;


  public GitHubRepository getRepository() {
    return repository;
  }


  public GitHubPushPayload setRepository(GitHubRepository value) {
    repository = value;
    return this;
  }


  public java.util.List<GitHubCommit> getCommits() {
    return commits;
  }


  public GitHubPushPayload setCommits(java.util.List<GitHubCommit> value) {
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
