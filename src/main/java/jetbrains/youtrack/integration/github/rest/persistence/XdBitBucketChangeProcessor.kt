/*
 * Entity wrapper for a change processor that adds two nullable string properties to its parent
 * type. Its companion's new runs the inherited doInit setup first and then the caller's block.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.BitBucketChangesProcessorImpl
import kotlinx.dnq.xdStringProp

open class XdBitBucketChangeProcessor(entity: Entity)
    : XdVcsHostingChangeProcessor(entity) {

    var password: String? by xdStringProp()
    var slug: String? by xdStringProp()

    companion object : XdLegacyEntityType<BitBucketChangesProcessorImpl, XdBitBucketChangeProcessor>() {


        override fun new(init: XdBitBucketChangeProcessor.() -> Unit): XdBitBucketChangeProcessor {
            return super.new {
                // The caller's block runs after this, so any value it assigns replaces one that
                // doInit set on the same property.
                doInit(this)
                init()
            }
        }
    }
}
