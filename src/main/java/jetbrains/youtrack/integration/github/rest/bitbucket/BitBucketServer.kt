package jetbrains.youtrack.integration.github.rest.bitbucket

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.github.persistence.BitBucketChangesProcessorImpl
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketServer

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

@Suppress("unused", "MemberVisibilityCanBeInternal")
open class BitBucketServer : VcsHostingServer<BitBucketChangesProcessor>() {

    override fun getXdEntity(): XdBitBucketServer = (this.entity as Entity).toXd()

    final override fun changesProcessorClass(): KClass<BitBucketChangesProcessor> = BitBucketChangesProcessor::class
    override fun changesProcessorMpsClass(): KClass<BitBucketChangesProcessorImpl> = BitBucketChangesProcessorImpl::class

    override val isPredefined: Boolean = true
}
