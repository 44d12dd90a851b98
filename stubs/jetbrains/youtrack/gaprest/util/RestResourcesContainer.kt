// Stand-in for the host's gap REST utilities (jetbrains.youtrack.gaprest.util): Impl-class to REST-class maps, singleton pojos.
package jetbrains.youtrack.gaprest.util

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

object RestResourcesContainer {
    /** Every mapping interpreted so far (used to wrap into an abstract REST class). */
    val all = ConcurrentHashMap<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>()

    fun interpretMapping(map: Map<String, String>): Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> {
        val loader = RestResourcesContainer::class.java.classLoader
        val result = map.entries.associate { (impl, rest) ->
            Class.forName(impl, true, loader).asSubclass(BasePersistentClassImpl::class.java) to
                Class.forName(rest, true, loader).asSubclass(DatabaseEntity::class.java)
        }
        all.putAll(result)
        result.values.forEach { GapJson.register(it) }
        return result
    }

    fun interpretMappingAsPairs(map: Map<String, String>): Array<Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>> =
        interpretMapping(map).toList().toTypedArray()
}

open class SingletonEntity : Entity()

fun <T, R> getFromPojoOrFind(pojo: T, p: KProperty1<T, R>): R = pojo.getFromPojoOrFind(p, true)

/** The value the pojo provides; else, when [find] and the pojo names a stored entity, the stored value. */
@Suppress("UNCHECKED_CAST")
fun <T, R> T.getFromPojoOrFind(p: KProperty1<T, R>, find: Boolean): R {
    val pojo = this as Entity
    return if (find && !pojo.provides(p) && pojo is DatabaseEntity && pojo.provides(DatabaseEntity::id)) p.get(pojo.find() as T)
    else p.get(this)
}
