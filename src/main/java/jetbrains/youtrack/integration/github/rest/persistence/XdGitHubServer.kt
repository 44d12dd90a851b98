/*
 * Entity wrapper for a hosting server that reaches GitHubRest with the stored url and optional SSL
 * key, building a new client for each lookup. Branch lookups send only the token, while repository
 * lookups hand over the whole credentials object.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.GithubServerImpl
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto
import jetbrains.youtrack.integration.github.rest.GitHubRest

open class XdGitHubServer(entity: Entity) : XdVcsHostingServer(entity) {

    override fun getBranches(credentials: CredentialsDto, ownerName: String?, repoName: String): List<String> {
        return getRest().getBranches(credentials.token, ownerName, repoName).toList()
    }

    override fun getRepos(credentials: CredentialsDto, ownerName: String?): List<RepoInfoDto> {
        return getRest().getRepos(credentials, ownerName).toList()
    }

    override fun getLogin(credentials: CredentialsDto): String {
        // Side effect: the user name resolved from the token overwrites credentials.login, so the
        // caller's object holds it after this returns.
        credentials.login = getRest().getUser(credentials.token)
        return credentials.login
    }

    private fun getRest(): GitHubRest {
        return GitHubRest(url, sslKey?.entity)
    }

    companion object : XdLegacyEntityType<GithubServerImpl, XdGitHubServer>() {
        override fun new(init: XdGitHubServer.() -> Unit): XdGitHubServer {
            return super.new {
                enabled = true
                // Defaults are assigned before init, so a caller-supplied url or enabled value
                // replaces them.
                url = "https://github.com"
                init()
            }
        }
    }
}
