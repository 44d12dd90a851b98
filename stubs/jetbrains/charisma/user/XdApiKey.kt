// Stand-in for YouTrack's XdApiKey: the Xd wrapper of "ApiKey" entities.
package jetbrains.charisma.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdApiKey(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdApiKey>() {
        override val entityType = "ApiKey"
    }
}
