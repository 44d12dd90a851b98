// Stand-in for YouTrack's XdLegacyEntityType: the entity type is named after the Impl class; mpsType is its singleton.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import java.lang.reflect.ParameterizedType

abstract class XdLegacyEntityType<Impl : BasePersistentClassImpl, Xd : XdEntity> : XdEntityType<Xd>() {
    override val entityType: String
        get() = ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).simpleName.removeSuffix("Impl")

    @Suppress("UNCHECKED_CAST")
    val mpsType: Impl
        get() = DnqUtils.getPersistentClassInstance(null, entityType) as Impl
}
