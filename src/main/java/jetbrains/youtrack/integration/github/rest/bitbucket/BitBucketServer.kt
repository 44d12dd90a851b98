/*
 * REST view of a BitBucket server entity, parameterised by the BitBucket processor type. It
 * exposes the REST and persistence processor classes for that server, and it always reports itself
 * as predefined.
 */
package jetbrains.youtrack.integration.github.rest.bitbucket

import jetbrains.youtrack.integration.github.persistence.BitBucketChangesProcessorImpl
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketServer

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

@Suppress("unused", "MemberVisibilityCanBeInternal")
open class BitBucketServer : VcsHostingServer<BitBucketChangesProcessor>() {

    override val xdEntity: XdBitBucketServer get() = entity.toXd()

    fun changesProcessorClass(): KClass<BitBucketChangesProcessor> = BitBucketChangesProcessor::class
    /**
     * Open, so a subclass can supply a different persistence implementation class.
     */
    open fun changesProcessorMpsClass(): KClass<BitBucketChangesProcessorImpl> = BitBucketChangesProcessorImpl::class

    /**
     * Fixed at true for every instance of this class.
     */
    override val isPredefined: Boolean = true
}
