/*
 * Repository part of a GitHub push payload: short name, owner account and full name.
 */
package jetbrains.youtrack.integration.github.rest;

import org.eclipse.egit.github.core.User;

public class GitHubRepository {
  private String name;
  private User owner;
  private String fullName;


  public String getName() {
    return name;
  }


  public GitHubRepository setName(String value) {
    name = value;
    return this;
  }


  public User getOwner() {
    return owner;
  }


  public GitHubRepository setOwner(User value) {
    owner = value;
    return this;
  }


  public String getFullName() {
    return fullName;
  }


  /**
   * Unlike the other setters, this one returns void and cannot be chained.
   */
  public void setFullName(String value) {
    fullName = value;
  }
}
