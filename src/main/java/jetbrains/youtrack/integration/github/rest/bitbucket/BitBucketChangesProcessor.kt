/*
 * BitBucket-specific REST view of a changes processor entity. It adds a password, strict user
 * resolution and a handle (stored as "slug") to the shared hosting fields, and links to a
 * BitBucket server. `updateFrom` copies these fields from another entity after the base fields.
 * `credentials` builds the login/password pair, either from this entity or from a supplied
 * processor.
 */
package jetbrains.youtrack.integration.github.rest.bitbucket

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketChangeProcessor

import kotlinx.dnq.toXd

@Suppress("MemberVisibilityCanBePrivate")
open class BitBucketChangesProcessor : VcsHostingChangesProcessor() {

    override val xdEntity: XdBitBucketChangeProcessor get() = entity.toXd()

    /**
     * Server link is read with a no-op security filter, unlike the fields below, which use the
     * changes-processor filter.
     */
    override val server: BitBucketServer? by directed(BitBucketServer::class).filter(noopSecurityFilter())

    /**
     * Write-only in JSON: accepted when reading a request but never serialized back out.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var password: String? by string()

    var strictUserResolution: Boolean by boolean().filter(ChangesProcessor.securityFilter)

    /**
     * Exposed as `handle` but stored under the property name "slug".
     */
    var handle: String? by string().by("slug").filter(ChangesProcessor.securityFilter)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, BitBucketChangesProcessor::password)
        apply(that, BitBucketChangesProcessor::strictUserResolution)
        apply(that, BitBucketChangesProcessor::handle)

        // Runs after all three fields are applied, so owner and login are derived from the new
        // values.
        updateRepositoryOwnerAndLogin()
    }


    /**
     * Default server name for this processor type.
     */
    override fun defaultServer(): String = "BitBucketServer"

    /**
     * With no `pojo`, this entity's own login and password are used. Otherwise both come from
     * `pojo`, which must be a `BitBucketChangesProcessor`; any other subtype fails the cast.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto = if (pojo == null) {
        CredentialsDto(login, password)
    } else {
        CredentialsDto(
            pojo.getFromPojoOrFind(VcsHostingChangesProcessor::login, true),
            (pojo as BitBucketChangesProcessor).getFromPojoOrFind(BitBucketChangesProcessor::password, true)
        )
    }
}
