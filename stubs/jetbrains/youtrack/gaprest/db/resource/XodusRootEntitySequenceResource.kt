// Stand-in for the host's gap REST root collection resource (jetbrains.youtrack.gaprest.db.resource): list, add, update.
package jetbrains.youtrack.gaprest.db.resource

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.gap.resource.error.apiError
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import java.lang.reflect.ParameterizedType
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/** The stored entities of the mapped Impl classes whose REST class is a T. Entity type = Impl class name minus "Impl". */
@Suppress("UNUSED_PARAMETER")
open class XodusRootEntitySequenceResource<T : DatabaseEntity>(
    store: Any, vararg mapping: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
) {
    private val restBase: Class<*> = generateSequence<Class<*>>(javaClass) { it.superclass }
        .mapNotNull { it.genericSuperclass as? ParameterizedType }
        .firstOrNull { it.rawType == XodusRootEntitySequenceResource::class.java }
        ?.let { GapJson.rawOf(it.actualTypeArguments[0]) } ?: DatabaseEntity::class.java
    private val map = mapOf(*mapping).filterValues { restBase.isAssignableFrom(it) }

    open fun assertAccess() {}

    open fun assertUpdateAccess() {}

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): Response {
        assertAccess()
        val entities = map.keys.flatMap { MemoryStore.getAll(it.simpleName.removeSuffix("Impl")) }.distinct()
        return GapJson.ok(entities.map { XodusDatabase.wrap(map, it) })
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun add(body: DatabaseEntity): DatabaseEntity {
        assertUpdateAccess()
        val impl = map.entries.firstOrNull { it.value == body.javaClass }?.key
            ?: throw apiError(400, "${body.javaClass.simpleName} can not be added here")
        val result = XodusDatabase.wrap(map, impl.getMethod("constructor").invoke(null) as Entity)
        result.updateFrom(body)
        return result
    }

    /** The body is read as the stored entity's REST class ("$type" optional). */
    @POST
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, body: String): DatabaseEntity {
        assertUpdateAccess()
        val e = MemoryStore.getEntity(id)?.takeIf { e -> map.keys.any { MemoryStore.isSubtype(e.type, it.simpleName.removeSuffix("Impl")) } }
            ?: throw apiError(404, "Entity $id not found")
        val result = XodusDatabase.wrap(map, e)
        if (!result.canUpdate()) throw apiError(403, "${result.javaClass.simpleName} $id can not be updated")
        result.updateFrom(GapJson.read(body, result.javaClass))
        return result
    }
}
