/*
 * Holds a repository's admin, push and pull permission flags, exposing admin.
 */
package jetbrains.youtrack.integration.github.rest;

public class Permissions {
  private boolean admin;
  private boolean push;
  private boolean pull;

  public boolean isAdmin() {
    return admin;
  }
}
