/*
 * Holds a changes processor and a list of repository entries as delegate-backed properties of a
 * singleton REST entity.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class RepoInfoRequest : SingletonEntity() {
    var changesProcessor by delegate<VcsHostingChangesProcessor>()
    var repoInfos by delegate<List<RepoInfo>>()
}
