/*
 * Turns a stored VCS change processor into its hosting-specific REST wrapper, choosing the wrapper
 * class from the processor's persistent subtype and wrapping the same underlying entity. `match`
 * reports which processors this handler accepts, and `wrap` does the conversion.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.github.rest.bitbucket.BitBucketChangesProcessor
import jetbrains.youtrack.integration.github.rest.github.GitHubChangesProcessor
import jetbrains.youtrack.integration.github.rest.gitlab.GitLabChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketChangeProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import org.springframework.stereotype.Component

/**
 * Registered as a Spring component, so it can be found among the `ChangesProcessorAware` handlers.
 */
@Component
class VscHostingChangesProcessorAware : ChangesProcessorAware {
    /**
     * Only the GitHub, GitLab and BitBucket subtypes are handled. A processor that passes `match`
     * but is none of these three throws a `RuntimeException` naming its entity id.
     */
    @Suppress("UNCHECKED_CAST")
    override fun wrap(processor: XdVcsChangeProcessor): VcsHostingChangesProcessor =
        when (processor) {
            is XdGithubChangesProcessor -> XodusDatabase.wrap(GitHubChangesProcessor::class.java, processor.entity)

            is XdGitLabChangesProcessor -> XodusDatabase.wrap(GitLabChangesProcessor::class.java, processor.entity)

            is XdBitBucketChangeProcessor -> XodusDatabase.wrap(BitBucketChangesProcessor::class.java, processor.entity)

            else -> throw RuntimeException("Unknown vcs hosting changes processor ${processor.entity.toIdString()}")
        }

    /**
     * Accepts every `XdVcsHostingChangeProcessor`, including subtypes that `wrap` has no branch
     * for.
     */
    override fun match(processor: XdVcsChangeProcessor): Boolean = processor is XdVcsHostingChangeProcessor

}
