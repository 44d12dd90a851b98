/*
 * Entity wrapper for a hosting server whose branch and repository lookups pass login and password
 * to a BitBucketRest client. That client is built from the stored url and the optional SSL key.
 * The companion's new fills in defaults before the caller's block runs.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.BitBucketServerImpl
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto
import jetbrains.youtrack.integration.github.rest.BitBucketRest

open class XdBitBucketServer(entity: Entity) : XdVcsHostingServer(entity) {

    override fun getBranches(credentials: CredentialsDto, ownerName: String?, repoName: String): List<String> {
        return getRest().getBranches(credentials.login, credentials.password, ownerName, repoName).toList()
    }

    override fun getRepos(credentials: CredentialsDto, ownerName: String?): List<RepoInfoDto> {
        return getRest().getRepos(credentials.login, credentials.password, ownerName).toList()
    }

    /**
     * Returns the stored login directly, without any remote call.
     */
    override fun getLogin(credentials: CredentialsDto): String {
        return credentials.login
    }

    /**
     * A fresh client is made on every call, so a changed url or sslKey is used by the next lookup;
     * when no SSL key is set, null is passed.
     */
    private fun getRest(): BitBucketRest {
        return BitBucketRest(url, sslKey?.entity)
    }

    companion object : XdLegacyEntityType<BitBucketServerImpl, XdBitBucketServer>() {
        override fun new(init: XdBitBucketServer.() -> Unit): XdBitBucketServer {
            return super.new {
                enabled = true
                url = "https://bitbucket.org"
                init()
            }
        }
    }
}
