/*
 * Models a change processor bound to one repository on a hosted VCS server, exposing login, owner,
 * repository, branch, hook id, repository id and committer group as security-filtered properties.
 * Several properties are stored under other field names, such as "repoOwnerName" or "id". Incoming
 * data flows through updateFrom: the base fields go first, then these properties are copied from
 * the other entity. Subclasses supply the server, credentials and default server, which
 * updateRepositoryOwnerAndLogin combines to fill a missing login or owner.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingChangeProcessor

import kotlinx.dnq.toXd

abstract class VcsHostingChangesProcessor : ChangesProcessor() {
    override val xdEntity : XdVcsHostingChangeProcessor
        get() = entity.toXd()
    abstract override val server : VcsHostingServer<*>?

    var login by string().filter(securityFilter)
    var repositoryOwner by string().by("repoOwnerName").filter(securityFilter)
    var repository by string().by("repoName").filter(securityFilter)
    var branchSpecification by string().by("branch").filter(securityFilter)
    var hookId by long().filter(securityFilter)
    var repositoryId by string().by("id").filter(securityFilter)
    var committers by directed<UserGroup>().filter(securityFilter)

    /**
     * The base class fields are copied first, and then each listed property is copied from the
     * incoming entity through apply.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        listOf(
                VcsHostingChangesProcessor::login,
                VcsHostingChangesProcessor::repositoryOwner,
                VcsHostingChangesProcessor::repository,
                VcsHostingChangesProcessor::branchSpecification,
                VcsHostingChangesProcessor::hookId,
                VcsHostingChangesProcessor::repositoryId)
                .forEach { this.apply(that, it) }
        // Committers are handled apart from the list because the incoming group passes through
        // UserGroup.update before it is assigned, instead of being copied as is.
        this.apply(that, VcsHostingChangesProcessor::committers) { UserGroup.update(it.committers) }
    }

    abstract fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto

    abstract fun defaultServer(): String

    // When login or owner is missing, the login is fetched from the server and the owner defaults to it
    protected fun updateRepositoryOwnerAndLogin() {
        if (login.isNullOrBlank() || repositoryOwner.isNullOrBlank()) {
            // This needs a server to be set, since the !! throws when it is null. The login is
            // fetched again even if only the owner was blank: with login "a" and a blank owner,
            // both end up as the fetched login.
            login = server!!.login(credentials(null))
            if (repositoryOwner.isNullOrBlank()) {
                repositoryOwner = login
            }
        }
    }
}
