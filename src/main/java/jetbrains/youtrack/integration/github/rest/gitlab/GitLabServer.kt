/*
 * Ties a GitLab server entity to the processor classes it serves, and marks it predefined by its
 * URL.
 */
package jetbrains.youtrack.integration.github.rest.gitlab

import jetbrains.youtrack.integration.github.persistence.GitLabChangesProcessorImpl
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import jetbrains.youtrack.integration.github.rest.persistence.XdGitLabServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class GitLabServer : VcsHostingServer<GitLabChangesProcessor>() {
    override val xdEntity: XdGitLabServer
        get() = entity.toXd()

    fun changesProcessorClass(): KClass<GitLabChangesProcessor> = GitLabChangesProcessor::class

    /**
     * Open, unlike changesProcessorClass, so a subclass may override it.
     */
    open fun changesProcessorMpsClass(): KClass<GitLabChangesProcessorImpl> = GitLabChangesProcessorImpl::class

    override val isPredefined: Boolean
        get() = "https://gitlab.com" == url
}
