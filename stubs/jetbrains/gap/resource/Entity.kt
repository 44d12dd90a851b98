// Stand-in for the host's gap REST entity base (jetbrains.gap.resource): request pojos and stored-entity wrappers.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

open class Entity {
    /** Values a request provided, by Kotlin property name (pojo side). */
    internal val pojoValues = LinkedHashMap<String, Any?>()
    /** The stored entity a wrapper stands for (set by XodusDatabase.wrap). */
    internal var stored: jetbrains.exodus.entitystore.Entity? = null

    open fun provides(p: KProperty<*>): Boolean = stored != null || pojoValues.containsKey(p.name)

    open fun updateFrom(that: Entity) {}
}

interface Resource<T>

@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.apply(that: Entity, p: KMutableProperty1<T, *>) {
    if (that.provides(p)) (p as KMutableProperty1<T, Any?>).set(this, p.get(that as T))
}

@Suppress("UNCHECKED_CAST")
fun <T : Entity, R> T.apply(that: Entity, p: KMutableProperty1<T, R>, f: (T) -> R) {
    if (that.provides(p)) p.set(this, f(that as T))
}
