/*
 * Holds three strings that describe a repository, an id, a name and a handle, each with a getter
 * and setter; the constructor fills them in through those setters.
 */
package jetbrains.youtrack.integration.github.persistence;

public class RepoInfoDto {
  public RepoInfoDto(final String id, final String name, final String handle) {
    setId(id);
    setName(name);
    setHandle(handle);
  }

  private String myId;
  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  private String myName;
  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  private String myHandle;
  public String getHandle() {
    return myHandle;
  }

  public void setHandle(String value) {
    myHandle = value;
  }
}
