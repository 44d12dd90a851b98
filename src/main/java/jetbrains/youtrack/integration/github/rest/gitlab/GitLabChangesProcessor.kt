/*
 * Exposes a repository processor linked to a GitLabServer as a REST entity, with a token that
 * clients can write but not read, and a plain handle field. An update copies the base fields, then
 * the token and the handle, then refreshes owner and login. Credentials come from the stored
 * token, or from an incoming pojo.
 */
package jetbrains.youtrack.integration.github.rest.gitlab

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdGitLabChangesProcessor
import kotlinx.dnq.toXd

open class GitLabChangesProcessor : VcsHostingChangesProcessor() {
    override val server: GitLabServer? by directed(GitLabServer::class).filter(noopSecurityFilter())

    /**
     * The token is write-only in JSON: its getter is ignored and its setter stays bound.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()

    /**
     * Unlike token, the handle is serialized in both directions.
     */
    var handle: String? by string()

    override val xdEntity: XdGitLabChangesProcessor
        get() = entity.toXd()

    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto = if (pojo == null) {
        CredentialsDto(token)
    } else {
        // A non-null pojo must be a GitLabChangesProcessor, or the cast throws ClassCastException.
        CredentialsDto((pojo as GitLabChangesProcessor).getFromPojoOrFind(GitLabChangesProcessor::token, true))
    }

    override fun defaultServer() = "GitLabServer"

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, GitLabChangesProcessor::token)
        apply(that, GitLabChangesProcessor::handle)
        // This runs after the token and the handle are copied, so it sees their new values.
        updateRepositoryOwnerAndLogin()
    }
}
