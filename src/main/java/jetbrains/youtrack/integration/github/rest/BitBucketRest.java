/*
 * Talks to the Bitbucket REST API (version 1.0 for repositories, branches, service hooks and
 * users, version 2.0 for single commits) through one Jersey client bound to a base URL. Every
 * request goes through addHeaders, which adds Basic authentication and a user-agent. Owner and
 * repository names pass through transformName before they are put into paths. The static get, post
 * and delete helpers turn HTTP error statuses, and connection failures caused by an unknown host,
 * into JerseyClientExceptionWrapper. Callers such as findEmails and getCommit catch that wrapper
 * and treat a 404 code as "not found".
 */
package jetbrains.youtrack.integration.github.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.integration.github.persistence.RepoInfoDto;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

import webr.framework.controller.CentralManager;

public class BitBucketRest {
  /**
   * In seconds; multiplied by 1000 for the client properties, so both the connect and the read
   * timeout are 300 000 ms.
   */
  private static final int TIMEOUT = 300;
  /**
   * Read once when the class loads; when it is set and non-empty, getLandingUrl uses it instead of
   * the configured notifications base URL.
   */
  public static final String WEB_HOOKS_BASE_URL = System.getProperty("jetbrains.youtrack.webHooksBaseUrl");

  protected static Log log = LogFactory.getLog(BitBucketRest.class);

  /**
   * Root target; methods derive child targets with path(), which returns a new WebTarget and
   * leaves this one unchanged, so one instance can serve all the calls.
   */
  private WebTarget wr;


  public BitBucketRest(String url, Entity sslKey) {
    ClientBuilder builder = ClientBuilder.newBuilder();
    builder.register(JacksonObjectMapperProvider.class).register(JacksonFeature.class);
    builder.property(ClientProperties.CONNECT_TIMEOUT,TIMEOUT*1000);
    builder.property(ClientProperties.READ_TIMEOUT,TIMEOUT*1000);
    // The SSL context comes from the sslContextFactory bean and is built for the given key entity,
    // so the constructor needs the service locator to be ready.
    builder.sslContext(((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey));

    wr = builder.build().target(url);
  }


  public Iterable<RepoInfoDto> getRepos(String login, String password, final String ownerName) {
    // Normalised the same way as path names, e.g. " My Team " becomes "my-team", and then compared
    // with each repository owner ignoring case.
    final String _ownerName = transformName(ownerName);
    // Fetches every repository visible to the authenticated user; the filtering by owner is done
    // locally below.
    BitBucketRepositories repos = get(addHeaders(wr.path("api/1.0/user/repositories"), login, password), BitBucketRepositories.class);

    // Keeps only repositories whose owner matches and maps each to a RepoInfoDto of creation time,
    // name and slug.
    return ListSequence.fromList(repos).where(new IWhereFilter<BitBucketRepository>() {
      public boolean accept(BitBucketRepository it) {
        return it.owner.equalsIgnoreCase(_ownerName);
      }
    }).select(new ISelector<BitBucketRepository, RepoInfoDto>() {
      public RepoInfoDto select(BitBucketRepository it) {
        return new RepoInfoDto(it.created_on, it.name, it.slug);
      }
    });
  }


  public Iterable<String> getBranches(String login, String password, String ownerName, String repoName) {
    ownerName = transformName(ownerName);
    repoName = transformName(repoName);

    WebTarget wr = this.wr.path("api/1.0/repositories/" + ownerName + "/" + repoName + "/branches");
    // Uses a raw Response instead of the get helper so that the status can be checked by hand;
    // try-with-resources closes the response on every path.
    try (Response cr = addHeaders(wr, login, password).get()) {

      // Any status outside the 2xx family becomes a RuntimeException with a localized message
      // carrying the reason phrase.
      if (Response.Status.fromStatusCode(cr.getStatus()).getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BitBucketRest.Call_to_BitBucket_failed_with_status_{0}", new Object[]{cr.getStatusInfo().getReasonPhrase()}));
      }

      // The body is read as one JSON object with a fresh ObjectMapper, and only its top-level keys
      // are returned as the branch names.
      Map<String, Object> map = new ObjectMapper().readValue((InputStream) cr.getEntity(), HashMap.class);
      return map.keySet();

    } catch (WebApplicationException e) {
      throw new JerseyClientExceptionWrapper(e);
    } catch (UnknownHostException uhe) {
      // Wrapped in a ProcessingException so that an unknown host reaches callers in the same shape
      // the get, post and delete helpers produce.
      throw new JerseyClientExceptionWrapper(new ProcessingException(uhe));
    } catch (IOException e) {
      // Any other I/O error, including a body that is not valid JSON, is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }


  public long createHook(String login, String password, String ownerName, String repoName, String hookReceiverId) {
    ownerName = transformName(ownerName);
    repoName = transformName(repoName);

    String url;
    try {
      // The whole receiver URL, including its apiKey query, is URL-encoded because it becomes a
      // value inside the form-style body "type=POST&URL=..."; unencoded, its '?', '&' and '='
      // would break that body.
      url = URLEncoder.encode(getLandingUrl() + "rest/vcsHooksReceiver/bitbucket?apiKey=" + hookReceiverId, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    String path = "api/1.0/repositories/" + ownerName + "/" + repoName + "/services";

    // The response is bound to BitBucketHook, and its id is what deleteHook later needs to remove
    // the same service.
    BitBucketHook hook = post(addHeaders(wr.path(path), login, password), javax.ws.rs.client.Entity.text("type=POST&URL=" + url), BitBucketHook.class);

    return hook.id;
  }


  public void deleteHook(long id, String login, String password, String ownerName, String repoName) {
    ownerName = transformName(ownerName);
    repoName = transformName(repoName);

    WebTarget wr = this.wr.path("api/1.0/repositories/" + ownerName + "/" + repoName + "/services/" + id);
    delete(addHeaders(wr, login, password));
  }


  public Iterable<String> findEmails(String login, String password, String userName) {
    // userName is placed into the path as given, without transformName.
    WebTarget wr = this.wr.path("api/1.0/users/" + userName + "/emails");
    try {
      BitBucketUserEmails userEmails = get(addHeaders(wr, login, password), BitBucketUserEmails.class);
      return ListSequence.fromList(userEmails).select(new ISelector<BitBucketUserEmail, String>() {
        public String select(BitBucketUserEmail it) {
          return it.email;
        }
      });
    } catch (JerseyClientExceptionWrapper e) {
      // A 404 means the user is unknown and yields null; every other wrapped failure is rethrown.
      if (e.getCode() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw e;
    }
  }


  public String findUserLogin(String login, String password, String email) {
    WebTarget wr = this.wr.path("api/1.0/users/" + email);
    try {
      BitBucketEmailDetails emailDetails = get(addHeaders(wr, login, password), BitBucketEmailDetails.class);
      // Returns null when the body or its user part is missing.
      return (emailDetails == null || emailDetails.user == null ? null : emailDetails.user.username);
    } catch (JerseyClientExceptionWrapper e) {
      if (e.getCode() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw e;
    }
  }


  public BitBucketSingleCommit getCommit(String login, String password, String ownerName, String repoName, String hash) {
    ownerName = transformName(ownerName);
    repoName = transformName(repoName);

    try {
      // Uses the 2.0 API, unlike the other methods.
      return get(addHeaders(wr.path("api/2.0/repositories/" + ownerName + "/" + repoName + "/commit/" + hash), login, password), BitBucketSingleCommit.class);
    } catch (JerseyClientExceptionWrapper e) {
      // All wrapped failures return null, but a 404 is not logged and the others are logged at
      // warn level.
      if (e.getCode() != Response.Status.NOT_FOUND.getStatusCode() && log.isWarnEnabled()) {
        log.warn("Exception when getting a bitbucket commit " + hash + " in " + ownerName + "/" + repoName, e);
      }
      return null;
    } catch (Exception e) {
      // Any other failure is also logged and turned into null, so callers must handle a null
      // commit.
      if (log.isWarnEnabled()) {
        log.warn("Exception when getting a bitbucket commit " + hash + " in " + ownerName + "/" + repoName, e);
      }
      return null;
    }
  }


  private Invocation.Builder addHeaders(WebTarget wr, String login, String password) {
    // The Basic credential is the Base64 of "login:password", built with the platform default
    // charset; for example login "a" and password "b" give "a:b" and the header "Basic YTpi". The
    // user-agent joins the application name, version, build and configured base URL, and the
    // centralManager bean is looked up three times on every request.
    return wr
      .request()
      .header("Authorization", "Basic " + new String(Base64.encodeBase64((login + ":" + password).getBytes())))
      .header("user-agent", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + "/" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion() + " (build #" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild() + "). Base URL: " + (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
  }


  private String transformName(String name) {
    // Null or empty becomes "" so that trim cannot fail; then the name is trimmed, lower-cased,
    // spaces become hyphens and the result is URL-encoded, e.g. " My Repo " becomes "my-repo". If
    // the encoding is unavailable, the error is logged and the unencoded name is returned.
    name = (name == null || name.length() == 0 ? "" : name);
    name = name.trim().toLowerCase().replace(" ", "-");
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      if (log.isErrorEnabled()) {
        log.error("", e);
      }
      return name;
    }
  }


  /**
   * An error status arrives as WebApplicationException and is always wrapped. A
   * ProcessingException is wrapped only when its cause is UnknownHostException and otherwise
   * propagates unchanged.
   */
  public static <T> T get(Invocation.Builder builder, Class<T> clazz) {
    try {
      return builder.get(clazz);
    } catch (ProcessingException pe) {
      if (pe.getCause() instanceof UnknownHostException) {
        throw new JerseyClientExceptionWrapper(pe);
      }
      throw pe;
    } catch (WebApplicationException e) {
      throw new JerseyClientExceptionWrapper(e);
    }
  }


  /**
   * Same exception mapping as get, for a POST with the given entity.
   */
  public static <T> T post(Invocation.Builder builder, javax.ws.rs.client.Entity entity, Class<T> clazz) {
    try {
      return builder.post(entity, clazz);
    } catch (WebApplicationException e) {
      throw new JerseyClientExceptionWrapper(e);
    } catch (ProcessingException pe) {
      if (pe.getCause() instanceof UnknownHostException) {
        throw new JerseyClientExceptionWrapper(pe);
      }
      throw pe;
    }
  }


  /**
   * Same exception mapping as get; the response of the DELETE is discarded.
   */
  public static void delete(Invocation.Builder builder) {
    try {
      builder.delete();
      return;
    } catch (WebApplicationException e) {
      throw new JerseyClientExceptionWrapper(e);
    } catch (ProcessingException pe) {
      if (pe.getCause() instanceof UnknownHostException) {
        throw new JerseyClientExceptionWrapper(pe);
      }
      throw pe;
    }
  }


  public static String getLandingUrl() {
    String url = (WEB_HOOKS_BASE_URL != null && WEB_HOOKS_BASE_URL.length() != 0 ? WEB_HOOKS_BASE_URL : (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
    // Adds a trailing slash when it is missing, e.g. "base" becomes "base/", so callers can append
    // a relative path directly.
    return url + (url.endsWith("/") ? "" : "/");
  }
}
