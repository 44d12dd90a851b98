// Stand-in for the host's gap REST property delegates (jetbrains.gap.resource.metadata).
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty

/**
 * A REST property: a pojo keeps the request's value; a wrapper reads/writes the stored property (or link when
 * [link]) named by [by], else the Kotlin property's name. [conv] turns a raw value into the property's value.
 */
class Delegate<V>(private val link: Boolean = false, private val pojoOnly: Boolean = false, private val conv: (Any?) -> Any?) {
    private var dbName: String? = null
    private var filter: (Any) -> Boolean = { true }

    fun by(name: String): Delegate<V> { dbName = name; return this }

    fun filter(f: (Any) -> Boolean): Delegate<V> { filter = f; return this }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, p: KProperty<*>): V {
        val e = thisRef as Entity
        val s = e.stored
        val raw = when {
            !filter(e) -> null
            s == null || pojoOnly -> e.pojoValues[p.name]
            link -> s.getLink(dbName ?: p.name)
            else -> s.getProperty(dbName ?: p.name)
        }
        return conv(raw) as V
    }

    operator fun setValue(thisRef: Any?, p: KProperty<*>, value: V) {
        val e = thisRef as Entity
        val s = e.stored
        when {
            s == null || pojoOnly -> e.pojoValues[p.name] = value
            link -> s.setLink(dbName ?: p.name, (value as jetbrains.youtrack.gaprest.db.DatabaseEntity?)?.entity)
            else -> s.setProperty(dbName ?: p.name, value as Comparable<*>?)
        }
    }
}

fun string(): Delegate<String?> = Delegate { it?.toString() }

fun long(): Delegate<Long?> = Delegate { (it as Number?)?.toLong() }

fun boolean(): Delegate<Boolean> = Delegate { it as Boolean? ?: false }

fun <T> delegate(): Delegate<T> = Delegate(pojoOnly = true) { it }
