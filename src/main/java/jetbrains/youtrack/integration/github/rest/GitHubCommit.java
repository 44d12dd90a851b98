/*
 * Commit entry of a GitHub push payload; the id property doubles as the sha, so getSha and setSha
 * read and write the same field as getId and setId.
 */
package jetbrains.youtrack.integration.github.rest;

import org.eclipse.egit.github.core.Commit;

public class GitHubCommit extends Commit {
  private String id;
  /**
   * Kept as the raw string from the payload and not parsed here.
   */
  private String timestamp;


  public String getTimestamp() {
    return timestamp;
  }


  public GitHubCommit setTimestamp(String value) {
    timestamp = value;
    return this;
  }


  public String getId() {
    return id;
  }


  public GitHubCommit setId(String value) {
    id = value;
    return this;
  }


  public String getSha() {
    return id;
  }


  public GitHubCommit setSha(String value) {
    id = value;
    return this;
  }
}
