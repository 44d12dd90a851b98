/*
 * Holds the branches endpoint's input (processor, repository) and the lists the resource fills in.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class BranchRequest : SingletonEntity() {

    var changesProcessor: VcsHostingChangesProcessor by delegate()
    var repository: String by delegate()
    var branches: List<String> by delegate()
    /**
     * Parallel to branches: one match flag per branch.
     */
    var branchesMatch: List<String> by delegate()
    var branchSpecValidity: List<Boolean> by delegate()
}
