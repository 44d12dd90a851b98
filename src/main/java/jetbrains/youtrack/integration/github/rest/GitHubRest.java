/*
 * Talks to GitHub or another GitHub-compatible host through the egit GitHub client library for one
 * repository entity. It installs and removes the push/pull_request webhook and reads the login,
 * branches, repositories and single commits. Each public method builds a fresh GitHubClient
 * through getClient. createClient returns the stock client for github.com hosts and a GitHubCli
 * otherwise, and the client is authenticated with an OAuth token (login/password in getCommit)
 * before a service is wrapped around it. Hook state is read from and written back to the entity's
 * primitive properties. Library IOExceptions are rethrown as GithubException, except in getCommit,
 * which returns null.
 */
package jetbrains.youtrack.integration.github.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.integration.github.persistence.CredentialsDto;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryBranch;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.UserPlan;
import org.eclipse.egit.github.core.client.DateFormatter;
import org.eclipse.egit.github.core.client.EventFormatter;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.event.Event;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.OrganizationService;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.eclipse.egit.github.core.service.UserService;

/**
 * Main entry point to the GitHub API
 */

public class GitHubRest {

  /**
   * Hook name that createHook sends and that getHook(token, ...) matches when looking for an
   * installed hook, together with the receiver URL prefix.
   */
  public static final String HOOK_NAME = "web";
  public static final String COMMITTERS = "committers";
  public static final String BRANCH = "branch";

  protected static Log log = LogFactory.getLog(GitHubRest.class);

  private String url;
  /**
   * Passed to SSLContextFactory by GitHubCli, so only connections to hosts other than github.com
   * use the SSL context built for this key.
   */
  private Entity sslKey;

  public GitHubRest(String url, Entity sslKey) {
    this.url = url;
    this.sslKey = sslKey;
  }

  /**
   * Creates hook on GitHub
   *
   * @param repo              parent repo
   * @return hookId
   * @throws GithubException
   */
  public long createHook(Entity repo) {
    try {
      // The repository is fetched first because createHook needs it as the id provider; the hook
      // body comes from the private getHook(Entity).
      RepositoryService service = getRepositoryService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
      Repository r = service.getRepository((String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));
      RepositoryHook result = service.createHook(r, getHook(repo));
      return result.getId();
    } catch (RequestException e) {
      // A 404 here is reported to the user as missing admin permission on the repository; any
      // other request error is wrapped unchanged.
      if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
        throw new GithubException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GitHubRest.You_do_not_have_admin_permission_on_the_repository", new Object[0]), e);
      } else {
        throw new GithubException(e);
      }
    } catch (IOException ex) {
      throw new GithubException(ex);
    }
  }

  /**
   * Deletes particular hook on GitHub
   *
   * @param repo  parent repo
   * @param token repo token
   * @throws GithubException
   */
  public void deleteHook(Entity repo, String token) {
    RepositoryService service = getRepositoryService(token);
    try {
      // Authenticates with the token argument rather than the entity's oauthToken; the stored Long
      // hookId is narrowed to int for the library call.
      service.deleteHook(
        service.getRepository((String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null)),
        (int) ((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null)).longValue());
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * @return logged in Github user login
   */
  public String getUser(String token) {

    UserService service = new UserService(getClient(token));
    try {
      User user = service.getUser();
      return user.getLogin();
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Find if hook is installed in GitHub repo.
   * In case of hook is installed then Entity is updated with installed hook params.
   * @param repo an instance of repository entity
   * @return  'true' if hook is installed or 'false' otherwise
   */
  public boolean getHookSettingsForRepo(Entity repo) {
    // Looks the hook up live on GitHub; when it is found, its id and active flag overwrite the
    // entity's hookId and enabled.
    RepositoryHook hook = getHook(
        (String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));
    if (hook != null) {
      PrimitiveAssociationSemantics.set(repo, "hookId", hook.getId(), Long.class);
      PrimitiveAssociationSemantics.set(repo, "enabled", hook.isActive(), Boolean.class);
      return true;
    }
    return false;
  }


  /**
   * Gets names of all branches of the given repository
   */
  public Iterable<String> getBranches(String token, String ownerName, String repoName) throws GithubException {
    RepositoryService service = getRepositoryService(token);
    try {
      List<RepositoryBranch> branches = service.getBranches(service.getRepository(ownerName, repoName));

      // Copies the library list into a new ArrayList and maps each branch to its name only.
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryBranch>(), branches)).select(new ISelector<RepositoryBranch, String>() {
        public String select(RepositoryBranch it) {
          return it.getName();
        }
      });
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  public RepositoryHook getHook(String token, String ownerName, String repoName) throws GithubException {
    RepositoryService service = getRepositoryService(token);
    try {
      // Keeps only hooks named "web" whose config url starts with this server's GitHub receiver
      // prefix, so other hooks on the repository are ignored; callers treat a null result as no
      // hook installed.
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryHook>(), service.getHooks(service.getRepository(ownerName, repoName)))).
                          where(new IWhereFilter<RepositoryHook>() {
                            public boolean accept(RepositoryHook it) {
                              return equalsOrBothNull(it.getName(), HOOK_NAME) && String.valueOf(it.getConfig().get("url")).startsWith(BitBucketRest.getLandingUrl() + "rest/vcsHooksReceiver/github?");
                            }
                          }).first();
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Gets all repositories available in the given login/org
   */
  public Iterable<RepoInfoDto> getRepos(CredentialsDto credentials, final String ownerLogin) {
    RepositoryService service = getRepositoryService(credentials.getToken());

    try {
      boolean ownRepos;
      List<Repository> repos;
      // Three cases: an organization lists its repositories; the credentials' own login, compared
      // case-insensitively, lists repositories with type=owner; any other name lists that user's
      // repositories.
      if (isOrganization(credentials.getToken(), ownerLogin)) {
        repos = service.getOrgRepositories(ownerLogin);
      } else {
        ownRepos = credentials.getLogin().equalsIgnoreCase(ownerLogin);
        if (ownRepos) {
          Map<String, String> params = MapSequence.fromMap(new HashMap<String, String>());
          MapSequence.fromMap(params).put("type", "owner");
          repos = service.getRepositories(params);
        } else {
          // users repos
          repos = service.getRepositories(ownerLogin);
        }
      }
      // Repositories deserialized as ExtendedRepository must report admin permission, which hook
      // creation needs; others pass unfiltered. Each becomes a RepoInfoDto with the numeric id as
      // text and the repository name in both name fields.
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<Repository>(), repos)).where(new IWhereFilter<Repository>() {
        public boolean accept(Repository it) {
          return !(it instanceof ExtendedRepository) || ((ExtendedRepository) it).getPermissions().isAdmin();
        }
      }).select(new ISelector<Repository, RepoInfoDto>() {
        public RepoInfoDto select(Repository it) {
          return new RepoInfoDto("" + it.getId(), it.getName(), it.getName());
        }
      }).toListSequence();
    } catch (Exception exception) {
      // Every failure, including a GithubException already thrown by isOrganization, is wrapped in
      // a new GithubException.
      throw new GithubException(exception);
    }
  }

  /**
   * Builds the hook body for createHook: active comes from enabled, and the id is set only when
   * hookId is non-zero, so zero marks a hook not yet on GitHub.
   */
  private RepositoryHook getHook(Entity repo) {
    WebHook hook = new WebHook();
    hook.setName(HOOK_NAME);
    hook.setActive((Boolean) PrimitiveAssociationSemantics.get(repo, "enabled", Boolean.class, null));
    if (((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null)).longValue() != 0L) {
      hook.setId((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null));
    }
    // The receiver URL carries the apiKey entity's key as the apiKey parameter, and the same key
    // is the webhook secret; payloads are requested as JSON with SSL verification on ("0").
    Map<String, String> config = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"url", "content_type", "insecure_ssl", "secret"}).
                                                                             withValues(new String[]{BitBucketRest.getLandingUrl() + "rest/vcsHooksReceiver/github?apiKey=" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null), "json", "0", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null)});
    hook.setConfig(config);
    hook.setEvents(new String[]{"push", "pull_request"});
    return hook;
  }

  private RepositoryService getRepositoryService(String token) {
    // ExtendedRepositoryService is used so listed repositories can carry the permission data that
    // getRepos filters on.
    return new ExtendedRepositoryService(getClient(token));
  }

  private CommitService getCommitService(String token) {
    return new CommitService(getClient(token));
  }

  private CommitService getCommitService(String login, String password) {
    return new CommitService(getClient(login, password));
  }

  private GitHubClient getClient(String login, String password) {
    GitHubClient client = createClient(url);
    client.setCredentials(login, password);
    return client;
  }

  private GitHubClient getClient(String oauthToken) {
    GitHubClient client = createClient(url);
    client.setOAuth2Token(oauthToken);
    return client;
  }

  private GitHubClient createClient(String githubUrl) {
    try {
      URL url = new URL(githubUrl);
      String host = url.getHost();
      if (host.equals("github.com") || host.equals("gist.github.com")) {
        return GitHubClient.createClient(githubUrl);
      } else {
        return new GitHubCli(url);
      }
    } catch (MalformedURLException ex) {
      throw new RuntimeException("Invalid github url");
    }
  }

  /**
   *
   * @param repo repo entity
   * @param sha commit id
   * @return commit or null in case of any error
   */
  public RepositoryCommit getCommit(final Entity repo, String sha) {
    CommitService commitService;
    // Entities without an OAuth token fall back to login/password credentials.
    if (PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null) == null) {
      commitService = getCommitService((String) PrimitiveAssociationSemantics.get(repo, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
    } else {
      commitService = getCommitService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
    }
    try {
      return commitService.getCommit(new IRepositoryIdProvider() {
        @Override
        public String generateId() {
          // The repository id sent to GitHub is the full name that the entity's
          // GithubCloneChangesProcessor computes.
          return ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).getFullName(repo);
        }
      }, sha);
    } catch (IOException exception) {
      // A 404 (unknown commit) stays silent, other request errors are logged as warnings, and
      // other IOExceptions are not logged; every failure returns null.
      if (exception instanceof RequestException && ((RequestException) exception).getStatus() != HttpURLConnection.HTTP_NOT_FOUND && log.isWarnEnabled()) {
        log.warn("Exception when getting a github commit "+sha+" in " +((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).getFullName(repo), exception);
      }
      return null;
    }
  }

  /**
   * Probes the organization endpoint: success means an organization, 404 means a plain user, and
   * any other error is wrapped as GithubException.
   */
  private boolean isOrganization(String token, String name) {
    OrganizationService service = new OrganizationService(getClient(token));
    try {
      service.getOrganization(name);
      return true;
    } catch (IOException exception) {
      if (exception instanceof RequestException && ((RequestException) exception).getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
        return false;
      } else {
        throw new GithubException(exception);
      }
    }
  }

  private static boolean equalsOrBothNull(Object o1, Object o2) {
    // True when both are null or o1.equals(o2).
    return (o1 != null) ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Non-static so createConnection can reach the enclosing instance's sslKey.
   */
  public class GitHubCli extends GitHubClient {

    public GitHubCli(URL url) {
      super(url.getHost(), url.getPort(), url.getProtocol());
      // Replaces the gson set up by the parent constructor with the one from buildGson.
      gson = buildGson();
    }

    @Override
    protected HttpURLConnection createConnection(String url) throws IOException {
      // Each HTTPS connection gets a socket factory from an SSL context created anew for sslKey;
      // plain HTTP connections are left unchanged.
      HttpURLConnection connection = super.createConnection(url);
      if (connection instanceof HttpsURLConnection) {
        SSLContext sslContext = ((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(GitHubRest.this.sslKey);
        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
      }
      return connection;
    }

    private Gson buildGson() {
      final GsonBuilder builder = new GsonBuilder();
      builder.registerTypeAdapter(Date.class, new DateFormatter());
      builder.registerTypeAdapter(Event.class, new EventFormatter());
      // Maps camelCase Java fields to GitHub's snake_case JSON keys.
      builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

      builder.serializeNulls();
      // Nulls are serialized; UserPlan is the only class skipped in (de)serialization, and no
      // individual field is skipped.
      builder.setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
          return false;
        }

        public boolean shouldSkipClass(Class<?> clazz) {
          return clazz == UserPlan.class;
        }
      });
      return builder.create();
    }
  }


}
