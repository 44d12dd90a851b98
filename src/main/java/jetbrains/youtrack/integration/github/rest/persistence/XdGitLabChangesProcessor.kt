/*
 * Entity wrapper for a change processor that adds token and handle string properties to its parent
 * type. Creation runs the inherited doInit before the caller's block, so the caller's assignments
 * come last.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.GitLabChangesProcessorImpl
import kotlinx.dnq.xdStringProp

open class XdGitLabChangesProcessor(entity: Entity) : XdVcsHostingChangeProcessor(entity) {

    var token: String? by xdStringProp()
    var handle: String? by xdStringProp()

    companion object : XdLegacyEntityType<GitLabChangesProcessorImpl, XdGitLabChangesProcessor>() {


        override fun new(init: XdGitLabChangesProcessor.() -> Unit): XdGitLabChangesProcessor {
            return super.new {
                doInit(this)
                init()
            }
        }
    }
}
