// Stand-in for YouTrack's XdUserGroup: the Xd wrapper of "UserGroup" entities.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserGroup>() {
        override val entityType = "UserGroup"
    }
}
