/*
 * Ties a GitHub server entity to the processor classes it serves, and marks it predefined by its
 * URL.
 */
package jetbrains.youtrack.integration.github.rest.github

import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import jetbrains.youtrack.integration.github.rest.persistence.XdGitHubServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class GitHubServer : VcsHostingServer<GitHubChangesProcessor>() {
    override val xdEntity: XdGitHubServer
        get() = entity.toXd()

    fun changesProcessorClass(): KClass<GitHubChangesProcessor> = GitHubChangesProcessor::class

    /**
     * Open, unlike changesProcessorClass, so a subclass may override it.
     */
    open fun changesProcessorMpsClass(): KClass<GithubRepoImpl> = GithubRepoImpl::class

    override val isPredefined: Boolean
        get() = "https://github.com" == url
}
