/*
 * Persisted GitHub change processor that adds an untrimmed OAuth token and a migration-failure
 * flag to the shared hosting processor fields. Creating one through the companion runs the shared
 * hosting defaults first and then the caller's init block.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdGithubChangesProcessor(entity: Entity) : XdVcsHostingChangeProcessor(entity) {
    companion object : XdLegacyEntityType<GithubRepoImpl, XdGithubChangesProcessor>() {
        // Applies the common hosting defaults before the caller's own initialization
        override fun new(init: XdGithubChangesProcessor.() -> Unit): XdGithubChangesProcessor {
            return super.new {
                doInit(this)
                // Because this runs after doInit, any committers or enabled value the caller sets
                // replaces the defaults.
                init()
            }
        }
    }

    var oauthToken: String? by xdStringProp(trimmed = false)

    var migrationFailed by xdBooleanProp()
}
