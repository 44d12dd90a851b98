/*
 * Entity wrapper for a hosting server whose lookups all go through a GitLabRest obtained from
 * GitLabRestV4.get. That call receives the stored url, the request's token and the optional SSL
 * key. Every call gets a client for its own credentials, and the token is also passed into each
 * REST method.
 */
package jetbrains.youtrack.integration.github.rest.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.GitLabServerImpl
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto
import jetbrains.youtrack.integration.github.rest.GitLabRest
import jetbrains.youtrack.integration.github.rest.GitLabRestV4

open class XdGitLabServer(entity: Entity) : XdVcsHostingServer(entity) {

    override fun getBranches(credentials: CredentialsDto, ownerName: String?, repoName: String): List<String> {
        // The repository is addressed by one combined path: ownerName "acme" and repoName "tools"
        // give "acme/tools".
        return getRest(credentials).getBranches(credentials.token, ownerName + "/" + repoName).toList()
    }

    override fun getRepos(credentials: CredentialsDto, ownerName: String?): List<RepoInfoDto> {
        return getRest(credentials).getRepos(credentials.token, ownerName).toList()
    }

    override fun getLogin(credentials: CredentialsDto): String {
        // Unlike the GitHub variant, the fetched user name is returned without being written into
        // credentials.
        return getRest(credentials).getUserName(credentials.token)
    }

    private fun getRest(credentials: CredentialsDto): GitLabRest {
        return GitLabRestV4.get(url, credentials.token, sslKey?.entity)
    }

    companion object : XdLegacyEntityType<GitLabServerImpl, XdGitLabServer>() {
        override fun new(init: XdGitLabServer.() -> Unit): XdGitLabServer {
            return super.new {
                enabled = true
                url = "https://gitlab.com"
                init()
            }
        }
    }
}
