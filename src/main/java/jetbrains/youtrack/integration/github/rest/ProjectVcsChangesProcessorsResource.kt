/*
 * Exposes project-level changes processors under the path vcsChangesProcessors, reusing the base
 * resource's handling and limiting it to VCS hosting processors.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Component

@Component
@LocalScoped
class ProjectVcsChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {
    override val path get()= "vcsChangesProcessors"

    /**
     * The query holds all hosting processors, with no project filter applied here.
     */
    override val changesProcessors: XdQuery<XdVcsChangeProcessor>
        get() = XdVcsHostingChangeProcessor.all()
}
