/*
 * Serves VCS hosting server entities from the transient entity store under
 * admin/integrations/vcsHostingServers, with the constructor map passed on as pairs. Reads and
 * updates are checked against different permissions.
 */
package jetbrains.youtrack.integration.github.rest

import javax.ws.rs.Path
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.gaprest.util.RestResourcesContainer

@Path("admin/integrations/vcsHostingServers")
class VCSHostingServersResource(map: Map<String, String>) : XodusRootEntitySequenceResource<VcsHostingServer<*>>(
        transientEntityStore, *RestResourcesContainer.interpretMappingAsPairs(map)) {

    override fun assertAccess() {
        // Reading passes if the logged-in user has either application admin-read or project update
        // permission.
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
    }

    override fun assertUpdateAccess() {
        // Updates need application admin-update permission; project update permission alone is not
        // enough here.
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

}
