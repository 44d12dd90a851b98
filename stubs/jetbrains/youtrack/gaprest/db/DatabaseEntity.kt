// Stand-in for the host's gap REST database layer (jetbrains.youtrack.gaprest.db): wrappers of stored entities.
package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import java.lang.reflect.Modifier

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    /** The stored entity's id, or the id a request gave. */
    open val id: String? get() = stored?.toIdString() ?: pojoValues["id"] as String?

    val entity: Entity get() = stored ?: throw IllegalStateException("${javaClass.simpleName} is not a stored entity")

    open fun canUpdate(): Boolean = true
}

object XodusDatabase {
    /** Wraps [e] into [c]; an abstract [c] gives way to the REST class mapped to e's Impl class. */
    fun <T> wrap(c: Class<T>, e: Entity): T {
        val cls = if (Modifier.isAbstract(c.modifiers)) restClass(RestResourcesContainer.all, e) else c
        val w = cls.getDeclaredConstructor().newInstance() as DatabaseEntity
        w.stored = e
        return c.cast(w)
    }

    fun wrap(map: Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>, e: Entity): DatabaseEntity =
        wrap(restClass(map, e), e)

    /** The REST class mapped to the class of e's registered singleton, or to its nearest mapped superclass. */
    fun restClass(map: Map<out Class<*>, Class<out DatabaseEntity>>, e: Entity): Class<out DatabaseEntity> {
        var c: Class<*>? = DnqUtils.getPersistentClassInstance(e, e.type)?.javaClass
        while (c != null) {
            map[c]?.let { return it }
            c = c.superclass
        }
        throw IllegalStateException("No REST class for entity type ${e.type}")
    }
}
