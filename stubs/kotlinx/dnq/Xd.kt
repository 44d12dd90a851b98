// Stand-in for kotlinx.dnq: Xd wrappers, entity types, their registry and property delegates over MemoryStore.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.query.XdQuery
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdEntity(val entity: Entity) {
    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
}

// Meant as the companion of its Xd class, which has an (Entity) constructor.
abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String

    @Suppress("UNCHECKED_CAST")
    fun wrap(e: Entity): T = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(e) as T

    open fun new(init: T.() -> Unit): T = wrap(MemoryStore.newEntity(entityType)).apply(init)

    fun all(): XdQuery<T> = XdQuery(MemoryStore.getAll(entityType).map { it.toXd<T>() })
}

object XdModel {
    private val byType = ConcurrentHashMap<String, XdEntityType<*>>()

    fun registerNodes(vararg types: XdEntityType<*>) = types.forEach { byType[it.entityType] = it }

    // the entity's type, else its nearest registered supertype
    fun typeOf(e: Entity): XdEntityType<*>? = MemoryStore.typeChain(e.type).firstNotNullOfOrNull { byType[it] }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = (XdModel.typeOf(this) ?: error("No Xd type registered for $type")).wrap(this) as T

private class XdProp<V>(private val type: Class<*>, private val trimmed: Boolean = false) : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
        PrimitiveAssociationSemantics.get<Any?>(thisRef.entity, property.name, type, null) as V

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) {
        val v = if (trimmed) (value as String?)?.trim() else value
        PrimitiveAssociationSemantics.set(thisRef.entity, property.name, v as Comparable<*>?, type)
    }
}

fun xdStringProp(trimmed: Boolean = false): ReadWriteProperty<XdEntity, String?> = XdProp(String::class.java, trimmed)

/**
 * An unset property reads back null in this stub, unlike kotlinx.dnq, which gives 0 here and false
 * for xdBooleanProp.
 */
fun xdLongProp(): ReadWriteProperty<XdEntity, Long> = XdProp(Long::class.javaObjectType)

fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = XdProp(Boolean::class.javaObjectType)

/**
 * An unset link reads back null in this stub, unlike kotlinx.dnq, where reading an unset required
 * link throws.
 */
fun <T : XdEntity> xdLink1(type: XdEntityType<T>): ReadWriteProperty<XdEntity, T> = object : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
        thisRef.entity.getLink(property.name)?.let { (XdModel.typeOf(it) ?: type).wrap(it) } as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setLink(property.name, value.entity)
}
