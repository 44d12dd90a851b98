// Stand-in for the host's plug-in REST extension point (jetbrains.charisma.plugin): project sub-resources from plug-in beans.
package jetbrains.charisma.plugin

import jetbrains.gap.resource.error.apiError
import jetbrains.springframework.configuration.runtime.ServiceLocator
import javax.ws.rs.Path
import javax.ws.rs.PathParam

interface PluginResource<T> {
    val path: String
}

/** admin/projects/{project}/{resource}: the PluginResource bean whose path is {resource}. */
@Path("admin/projects/{project}")
class ProjectPluginResources {
    @Path("{resource}")
    fun resource(@PathParam("resource") resource: String): Any =
        ServiceLocator.getBeansOfType(PluginResource::class.java).firstOrNull { it.path == resource }
            ?: throw apiError(404, "Unknown project resource $resource")
}
