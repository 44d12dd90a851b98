/*
 * Serves GET /gitHub/checkCommit inside a transaction and redirects from an issue and a commit sha
 * to that commit's web page. It finds every GithubCloneChangesProcessor linked to the issue's
 * project and asks each whether it holds the sha. The first that does answers with 302 Found and
 * its URL for the commit. If none does, the answer is 303 See Other to the CommitNotFound page
 * template, carrying issueId and sha as query parameters.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;

import webr.framework.url.UrlUtil;

@Path("/gitHub")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class GitHubResource implements Resource {
  @GET
  @Path("/checkCommit")
  public Response get_CheckCommit(@QueryParam("issueId") String issueId, @QueryParam("sha") String sha) {
    Entity issue = IssueImpl.fromId(issueId);
    // Selects the processors whose project link equals the issue's project.
    Iterable<Entity> repos = QueryOperations.query(null, "GithubCloneChangesProcessor", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")));
    for (Entity repo : Sequence.fromIterable(repos)) {
      // When several repositories contain the sha, the query's iteration order decides which one
      // the redirect points to.
      if (((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).isCommitThere(sha, repo)) {
        return Response.status(Response.Status.FOUND).location(URI.create(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).getUrlString(sha, repo))).build();
      }
    }
    // The Location header is set by hand from the template URI, so the not-found page receives the
    // same issueId and sha that were requested.
    return Response.status(Response.Status.SEE_OTHER).header("Location", UrlUtil.getHtmlTemplateUri("CommitNotFound", "", new QueryParameter[]{new QueryParameter("issueId", issueId, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("sha", sha, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})).build();
  }
}
