/*
 * Exposes a repository processor linked to a GitHubServer as a REST entity. The server link is
 * read without security filtering, and migrationFailed goes through the shared processor security
 * filter. An update copies the base fields, then the token, then refreshes owner and login.
 * Credentials come from the stored token, or from an incoming pojo when one is passed.
 */
package jetbrains.youtrack.integration.github.rest.github

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdGithubChangesProcessor
import kotlinx.dnq.toXd

open class GitHubChangesProcessor : VcsHostingChangesProcessor() {
    override val server: GitHubServer? by directed(GitHubServer::class).filter(noopSecurityFilter())

    /**
     * The getter is hidden from JSON but the setter stays bound, so clients can write the token
     * yet never read it back.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var oauthToken: String? by string()

    val migrationFailed: Boolean by boolean().filter(ChangesProcessor.securityFilter)

    override val xdEntity: XdGithubChangesProcessor
        get() = entity.toXd()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, GitHubChangesProcessor::oauthToken)
        // This runs after the token is copied, so it sees the new value.
        updateRepositoryOwnerAndLogin()
    }

    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto = if (pojo == null) {
        CredentialsDto(oauthToken)
    } else {
        // A non-null pojo must be a GitHubChangesProcessor; any other subtype makes this cast
        // throw ClassCastException.
        CredentialsDto((pojo as GitHubChangesProcessor).getFromPojoOrFind(GitHubChangesProcessor::oauthToken, true))
    }

    /**
     * Returns a fixed server name string, not a server entity.
     */
    override fun defaultServer() = "GithubServer"
}
