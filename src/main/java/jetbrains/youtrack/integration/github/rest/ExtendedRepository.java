/*
 * GitHub repository model with an added permissions field, which ExtendedRepositoryService puts in
 * place of Repository when repository lists are deserialized.
 */
package jetbrains.youtrack.integration.github.rest;

import org.eclipse.egit.github.core.Repository;

public class ExtendedRepository extends Repository {
  private Permissions permissions;


  public Permissions getPermissions() {
    return permissions;
  }


  public ExtendedRepository setPermissions(Permissions permissions) {
    this.permissions = permissions;
    return this;
  }
}
