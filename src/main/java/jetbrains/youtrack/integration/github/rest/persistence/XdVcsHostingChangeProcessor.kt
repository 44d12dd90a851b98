/*
 * Abstract persisted base for hosted VCS change processors, storing repository owner, name,
 * branch, webhook id, login and links to a committers group and an API key. Subclass factories
 * call doInit inside their creation block to set defaults before their own initialization.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdVcsHostingChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdLegacyEntityType<GithubCloneChangesProcessorImpl, XdVcsHostingChangeProcessor>() {
        fun doInit(xd: XdVcsHostingChangeProcessor) = with(xd) {
            // Finds the committers group for this entity through mpsType and wraps it as an Xd
            // entity; xdLink1 makes this link required, so it has to be set on creation.
            committers = mpsType.findCommittersGroup(entity).toXd()
            enabled = true
        }
    }

    /**
     * The false argument turns off trimming, so these strings are stored exactly as given.
     */
    var login by xdStringProp(false)
    var repoOwnerName by xdStringProp(false)
    var repoName by xdStringProp(false)
    var branch by xdStringProp(false)
    var committers by xdLink1(XdUserGroup)
    var hookId by xdLongProp()
    var id by xdStringProp(false)
    /**
     * Exposed read-only here, unlike the other properties, yet still a required single link.
     */
    val apiKey by xdLink1(XdApiKey)
}
