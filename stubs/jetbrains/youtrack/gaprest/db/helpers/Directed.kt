// Stand-in for the host's gap REST link delegates (jetbrains.youtrack.gaprest.db.helpers): a link wrapped into its REST class.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

fun <T : Any> directed(k: KClass<T>): Delegate<T?> = Delegate(link = true) { if (it is Entity) XodusDatabase.wrap(k.java, it) else it }

inline fun <reified T : Any> directed(): Delegate<T?> = directed(T::class)
