/*
 * Abstract persisted hosting server whose subclasses query a code hosting service with given
 * credentials. They list the branches of a repository and the repositories of an owner, and
 * resolve the login that the credentials belong to.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.GithubCloneServerImpl
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto
import jetbrains.youtrack.integration.persistence.XdVcsServer

abstract class XdVcsHostingServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdLegacyEntityType<GithubCloneServerImpl, XdVcsHostingServer>()

    @Suppress("unused")
    abstract fun getBranches(credentials: CredentialsDto, ownerName: String?, repoName: String): List<String>

    @Suppress("unused")
    abstract fun getRepos(credentials: CredentialsDto, ownerName: String?): List<RepoInfoDto>

    /**
     * Unlike the two listing methods, this returns a single non-null login string.
     */
    abstract fun getLogin(credentials: CredentialsDto): String

}
