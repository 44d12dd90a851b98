/*
 * One GitLab commit, read either from the commits API or from a push hook payload. The getters
 * prefer the flat author fields and fall back to the nested author object.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.xml.bind.annotation.XmlElement;

public class GitLabCommit {
  public String id;
  public String message;
  @XmlElement(name="author_name")
  public String authorName;
  @XmlElement(name="author_email")
  public String authorEmail;
  @XmlElement(name="created_at")
  public String date;
  public String timestamp;

  public GitLabUser author;

  public String getAuthorName() {
    // Prefers author_name and falls back to author.name; null when both are absent.
    return authorName != null ? authorName : author != null ? author.name : null;
  }

  public String getAuthorEmail() {
    return authorEmail != null ? authorEmail : author != null ? author.email : null;
  }

  public String getDate() {
    // prefer created_at, fall back to timestamp
    return date != null && date.length() > 0 ? date : timestamp;
  }
}
