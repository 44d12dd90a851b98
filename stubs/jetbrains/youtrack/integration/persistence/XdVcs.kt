// Stand-in for YouTrack's Xd base classes of VCS changes processors and servers.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
}

abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
    var url: String? by xdStringProp()
    val sslKey: XdEntity?
        get() = entity.getLink("sslKey")?.let { XdEntity(it) }
}
