/*
 * Serves two POST endpoints that ask a remote VCS hosting server for its repositories or for one
 * repository's branches. Each takes the processor as posted, resolves the stored processor and
 * server, and logs in with the processor's credentials. The login becomes the owner when none is
 * given. Results are written back into the request object, which is returned as JSON through the
 * suspended AsyncResponse.
 */
package jetbrains.youtrack.integration.github.rest

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Resource
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import jetbrains.youtrack.integration.misc.BranchSpec

@Path("admin/integrations/vcs/remote")
class RemoteRepositoriesResource(
    map: Map<String, String>
) : Resource<RepoInfoRequest> {

    /**
     * Entity-to-REST class mapping built once from the constructor map; server() needs it to wrap
     * the default server.
     */
    private val map: Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> = RestResourcesContainer.interpretMapping(map)

    @Path("repositories")
    @POST
    fun repos(@Suspended response: AsyncResponse, infoRequest: RepoInfoRequest) {

        val pojo = infoRequest.changesProcessor
        val cp = pojo.processor()
        val server = pojo.server()
        val credentials = cp.credentials(pojo)
        // Login runs even when an owner is given; its result only serves as the fallback owner.
        val loginFromServer = server.login(credentials)
        // fall back to the server login when no owner is given
        var repositoryOwner = getFromPojoOrFind(pojo, VcsHostingChangesProcessor::repositoryOwner)
        if (repositoryOwner.isNullOrBlank()) {
            repositoryOwner = loginFromServer
        }

        infoRequest.repoInfos = server.getAvailableRepos(credentials, repositoryOwner)

        response.resume(Response.ok(infoRequest).type(MediaType.APPLICATION_JSON).build())
    }

    @Path("branches")
    @POST
    fun branches(@Suspended response: AsyncResponse, branchRequest: BranchRequest) {

        val pojo = branchRequest.changesProcessor
        val cp = pojo.processor()
        val server = pojo.server()
        val credentials = cp.credentials(pojo)
        val loginFromServer = server.login(credentials)
        // fall back to the server login when no owner is given
        var repositoryOwner = getFromPojoOrFind(pojo, VcsHostingChangesProcessor::repositoryOwner)
        if (repositoryOwner.isNullOrBlank()) {
            repositoryOwner = loginFromServer
        }
        // A specification present in the request wins over the stored one; otherwise the resolved
        // processor's specification is used.
        val branchSpecification = if (pojo.provides(VcsHostingChangesProcessor::branchSpecification)) pojo.branchSpecification else cp.branchSpecification

        branchRequest.branches = server.getAvailableBranches(credentials, repositoryOwner, branchRequest.repository)

        // One flag per branch, in branch order, from matching it against the chosen specification.
        branchRequest.branchesMatch = branchRequest.branches.map {
            BranchSpec.match(branchSpecification, it)
        }

        branchRequest.branchSpecValidity = BranchSpec
            .check(branchSpecification)
            .toCollection(mutableListOf<Boolean>())

        response.resume(Response.ok(branchRequest).type(MediaType.APPLICATION_JSON).build())
    }

    private fun VcsHostingChangesProcessor.server(): VcsHostingServer<*> {
        // Uses the posted server only when it carries an id; otherwise the first default server is
        // taken and wrapped through the mapping.
        return if (this.provides(VcsHostingChangesProcessor::server) && server!!.provides(VcsHostingServer<*>::id)) {
            server!!.find()
        } else {
            XodusDatabase.wrap(map, QueryOperations.getFirst(QueryOperations.queryGetAll(defaultServer()))) as VcsHostingServer<*>
        }
    }

    private fun VcsHostingChangesProcessor.processor(): VcsHostingChangesProcessor {
        // With an id, the stored processor is loaded; otherwise the posted object is used as is.
        return if (provides(VcsHostingChangesProcessor::id)) find() else this
    }
}
