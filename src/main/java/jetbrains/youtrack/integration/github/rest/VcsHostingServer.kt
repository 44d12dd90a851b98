/*
 * Serves as the hosted-VCS server resource, passing repository listing, branch listing and login
 * lookup to its persistent XdVcsHostingServer entity. It also blocks updates to predefined
 * servers.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.youtrack.integration.gaprest.VcsServer
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingServer

import kotlinx.dnq.toXd

abstract class VcsHostingServer<Type : VcsHostingChangesProcessor> : VcsServer<Type>() {

    override val xdEntity: XdVcsHostingServer
        get() = entity.toXd()

    open val isPredefined: Boolean = false

    fun getAvailableRepos(credentials: CredentialsDto, ownerName: String?): List<RepoInfo> {
        // Each repository record from the entity is wrapped in a RepoInfo, keeping the entity's
        // order.
        return xdEntity.getRepos(credentials, ownerName).map { RepoInfo(it) }
    }

    fun getAvailableBranches(credentials: CredentialsDto, ownerName: String?, repoName: String): List<String> {
        return xdEntity.getBranches(credentials, ownerName, repoName)
    }

    fun login(credentials: CredentialsDto): String {
        return xdEntity.getLogin(credentials)
    }

    override fun canUpdate(): Boolean {
        // A predefined server is never updatable. For other servers the base class rule decides,
        // and it is checked only when isPredefined is false.
        return !isPredefined && super.canUpdate()
    }
}
