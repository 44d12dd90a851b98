/*
 * Wraps a stored repository record as a REST entity whose id, name and handle are read from that
 * record on every access.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto

open class RepoInfo(private val repoInfo: RepoInfoDto) : Entity() {
    open val id: String get() = repoInfo.id
    open val name: String get() = repoInfo.name
    open val handle: String get() = repoInfo.handle
}
