// Stand-in for the host's gap REST lookup (jetbrains.youtrack.gaprest.db.util): load a request pojo's stored entity by id.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.gap.resource.error.apiError
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

fun <T : DatabaseEntity> T.find(): T {
    val id = id ?: throw apiError(400, "${javaClass.simpleName}: id expected")
    val e = MemoryStore.getEntity(id) ?: throw apiError(404, "${javaClass.simpleName} $id not found")
    return XodusDatabase.wrap(javaClass, e)
}
