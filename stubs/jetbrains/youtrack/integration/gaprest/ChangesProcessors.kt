// Stand-in for the host's VCS integration gap REST (jetbrains.youtrack.integration.gaprest): processors, servers, a project's processors.
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.error.apiError
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.GapJson
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.integration.vcs.VcsServerImpl
import com.jetbrains.teamsys.dnq.database.EntityOperations
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

abstract class ChangesProcessor : DatabaseEntity() {
    open val xdEntity: XdVcsChangeProcessor get() = entity.toXd()

    abstract val server: VcsServer<*>?

    var enabled by boolean()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, ChangesProcessor::enabled)
    }

    companion object {
        val securityFilter: (Any) -> Boolean = { true }
    }
}

abstract class VcsServer<T : ChangesProcessor> : DatabaseEntity() {
    open val xdEntity: XdVcsServer get() = entity.toXd()

    var url by string()

    var enabled by boolean()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, VcsServer<*>::url)
        apply(that, VcsServer<*>::enabled)
    }
}

interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

    fun match(processor: XdVcsChangeProcessor): Boolean
}

/**
 * A project's processors under admin/projects/{project}/<path>: GET lists them (wrapped by the matching
 * ChangesProcessorAware bean), POST adds one (body: a processor with its server), DELETE /{id} removes one.
 * All need UPDATE_PROJECT. {project} is a Project's id or shortName.
 */
abstract class ProjectChangesProcessorsResource {
    abstract val changesProcessors: XdQuery<XdVcsChangeProcessor>

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@PathParam("project") project: String): Response {
        val p = project(project)
        return GapJson.ok(changesProcessors.filter { it.entity.getLink("project") == p }.mapNotNull { wrap(it) })
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun add(@PathParam("project") project: String, body: ChangesProcessor): ChangesProcessor {
        val p = project(project)
        val server = body.server?.takeIf { it.provides(DatabaseEntity::id) }?.find()?.entity
            ?: throw apiError(400, "A server with an id is expected")
        val cp = (DnqUtils.getPersistentClassInstance(server, "VcsServer") as VcsServerImpl).createRepo(p, server)
        cp.setLink("server", server)
        try {
            val result = wrap(cp.toXd()) ?: throw apiError(400, "Unsupported processor")
            if (!result.javaClass.isInstance(body)) throw apiError(400, "${body.javaClass.simpleName} does not suit server ${server.toIdString()}")
            result.updateFrom(body)
            (DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor") as ChangesProcessorImpl).createHook(cp)
            return result
        } catch (e: Throwable) {
            cp.delete()
            throw e
        }
    }

    @DELETE
    @Path("{id}")
    fun remove(@PathParam("project") project: String, @PathParam("id") id: String) {
        val p = project(project)
        val cp = MemoryStore.getEntity(id)?.takeIf { MemoryStore.isSubtype(it.type, "ChangesProcessor") && it.getLink("project") == p }
            ?: throw apiError(404, "No processor $id in project $project")
        EntityOperations.remove(cp)
    }

    private fun project(key: String): jetbrains.exodus.entitystore.Entity {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        return MemoryStore.getEntity(key)?.takeIf { it.type == "Project" }
            ?: MemoryStore.getAll("Project").firstOrNull { it.getProperty("shortName") == key }
            ?: throw apiError(404, "Project $key not found")
    }

    private fun wrap(xd: XdVcsChangeProcessor): ChangesProcessor? =
        ServiceLocator.getBeansOfType(ChangesProcessorAware::class.java).firstOrNull { it.match(xd) }?.wrap(xd)
}
