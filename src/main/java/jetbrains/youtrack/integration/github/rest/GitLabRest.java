/*
 * Calls a GitLab server's REST API, v3 paths by default, through a JAX-RS client with Jackson
 * JSON, five-minute timeouts and an SSL context built for the given key entity. Each public method
 * appends a path under apiPrefix() to the base target wr and adds the PRIVATE-TOKEN and user-agent
 * headers in addHeaders. It then sends the request through BitBucketRest's get, post or delete
 * helpers, which deserialize into the GitLab DTO classes. GitLabRestV4 overrides apiPrefix and
 * getReposFromPageWebTarget to switch to v4 paths without touching the callers.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

import webr.framework.controller.CentralManager;

public class GitLabRest {

  /**
   * Seconds; times 1000 gives 300000 ms for Jersey's millisecond connect and read timeouts.
   */
  private static final int TIMEOUT = 300; // 5min

  /**
   * Page size from the system property, 100 when unset; getRepos also uses it to tell whether more
   * pages remain.
   */
  protected static final int PER_PAGE = Integer.getInteger("jetbrains.youtrack.vcs.gitlab.repos_page_size", 100);
  protected static Log log = LogFactory.getLog(GitLabRest.class);

  /**
   * Base target at the server URL; every request path is built relative to it.
   */
  protected WebTarget wr;

  public GitLabRest(String url, Entity sslKey) {
    ClientBuilder builder = ClientBuilder.newBuilder();
    builder.register(JacksonObjectMapperProvider.class).register(JacksonFeature.class);
    builder.property(ClientProperties.CONNECT_TIMEOUT, TIMEOUT * 1000);
    builder.property(ClientProperties.READ_TIMEOUT, TIMEOUT * 1000);
    builder.sslContext(((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey));

    Client client = builder.build();


    wr = client.target(url);
  }

  protected String apiPrefix() {
    return "api/v3/";
  }

  /**
   * Fetches pages until a page shorter than PER_PAGE is returned
   */
  public Iterable<RepoInfoDto> getRepos(String token, final String username) {
    // Example with PER_PAGE 100 and pages of 100, 100 and 37: page 1 is full, the loop adds page
    // 2, stops on page 3, and the add after the loop appends its 37, giving 237. A first page
    // shorter than PER_PAGE ends paging at once; a full last page costs one more request returning
    // an empty page.
    GitLabProjects repos = loadReposFromPage(token, 1);
    if (repos.size() == PER_PAGE) {
      GitLabProjects nextRepos;
      for (int page = 2; (nextRepos = loadReposFromPage(token, page)).size() == PER_PAGE; page++) {
        repos.addAll(nextRepos);
      }
      repos.addAll(nextRepos);
    }

    return ListSequence.fromList(repos).where(new IWhereFilter<GitLabProject>() {
      @Override
      public boolean accept(GitLabProject it) {
        // Keeps projects whose namespace path equals username exactly (case-sensitive); each is
        // reported with its id as text, its path, and "namespace full path/path" as the full name.
        return it.namespace != null &&
            equalsOrBothNull(it.namespace.path, username);
      }
    }).select(new ISelector<GitLabProject, RepoInfoDto>() {
      @Override
      public RepoInfoDto select(GitLabProject it) {
        return new RepoInfoDto("" + it.id, it.path, it.namespace.fullPath + "/" + it.path);
      }
    });
  }

  private GitLabProjects loadReposFromPage(String token, int page) {
    // Page numbers start at 1 and are sent as text query parameters.
    return BitBucketRest.get(addHeaders(getReposFromPageWebTarget()
        .queryParam("per_page", String.valueOf(PER_PAGE))
        .queryParam("page", String.valueOf(page)),
        token), GitLabProjects.class);
  }

  protected WebTarget getReposFromPageWebTarget() {
    // Overridden in GitLabRestV4 to add membership filtering.
    return wr.path(apiPrefix() + "projects");
  }

  public Iterable<String> getBranches(String token, String projectId) {
    GitLabBranches branches = BitBucketRest.get(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "//repository/branches"), token), GitLabBranches.class);
    return ListSequence.fromList(branches).select(new ISelector<GitLabBranch, String>() {
      public String select(GitLabBranch it) {
        return it.name;
      }
    });
  }

  public long createHook(String token, String projectId, String hookReceiverId) {
    // The receiver URL carries hookReceiverId as apiKey; the hook is created for push events only
    // from a form-encoded body, and the returned id is what deleteHook later needs.
    String url = BitBucketRest.getLandingUrl() + "rest/vcsHooksReceiver/gitlab?apiKey=" + hookReceiverId;
    return BitBucketRest.post(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/hooks"), token),
            javax.ws.rs.client.Entity.entity("push_events=true&url=" + url, "application/x-www-form-urlencoded"), GitLabHook.class).id;
  }

  public void deleteHook(String token, String projectId, long id) {
    BitBucketRest.delete(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/hooks/" + id), token));
  }

  public GitLabCommit getCommit(String token, String projectId, String hash) {
    try {
      // Every failure returns null; a 404 for an unknown commit is not logged, and any other error
      // is logged as a warning.
      return BitBucketRest.get(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/repository/commits/" + hash), token), GitLabCommit.class);
    } catch (JerseyClientExceptionWrapper e) {
      if (e.getCode() != Response.Status.NOT_FOUND.getStatusCode() && log.isWarnEnabled()) {
        log.warn("Exception when getting a gitlab commit "+hash+" in " + projectId, e);
      }
      return null;
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Exception when getting a gitlab commit "+hash+" in " + projectId, e);
      }
      return null;
    }
  }

  public String getUserName(String token) {
    return BitBucketRest.get(addHeaders(wr.path(apiPrefix() + "user"), token), GitLabUser.class).username;
  }

  protected Invocation.Builder addHeaders(WebTarget wr, String token) {
    return wr.request()
        .header("PRIVATE-TOKEN", token)
        .header("user-agent", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()
            + "/" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()
            + " (build #" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild()
            + "). Base URL: " + (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
  }

  private static boolean equalsOrBothNull(Object o1, Object o2) {
    // True when both are null or o1.equals(o2).
    return (o1 != null) ? o1.equals(o2) : o1 == o2;
  }
}
