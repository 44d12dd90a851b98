/*
 * Receives push webhooks from Bitbucket, GitLab and GitHub over POST and hands them to a matching
 * changes processor. Each endpoint takes the first server entity of its kind and all processors of
 * its kind, then delegates to receive with a parser for that service's payload format. receive
 * counts the call in statistics, rejects a disabled server, an empty payload or an unknown API
 * key, parses the body, and passes the parsed object to the server's process method. Parsers
 * signal failure by returning a ready 400 Response instead of throwing.
 */
package jetbrains.youtrack.integration.github.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.google.gson.Gson;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.integration.github.persistence.GithubCloneServerImpl;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.egit.github.core.client.GsonUtils;

@Path("/vcsHooksReceiver")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class VcsHooksReceiverResource implements Resource {

  protected static Log log = LogFactory.getLog(VcsHooksReceiverResource.class);

  @POST
  @Path("/bitbucket")
  public Response post_Bitbucket(@QueryParam("apiKey") String apiKey, @QueryParam("payload") String payload, String bean) {
    // Bitbucket's payload may arrive as the "payload" query parameter or as the request body; a
    // non-empty body replaces the query value.
    if (bean != null && bean.length() > 0) {
      payload = bean;
    }
    // Only the first BitBucketServer entity is used, while every BitBucketChangesProcessor is a
    // candidate for the API key match.
    return receive(apiKey, QueryOperations.getFirst(QueryOperations.queryGetAll("BitBucketServer")), QueryOperations.queryGetAll("BitBucketChangesProcessor"), payload, getJsonUnmarshaller(BitBucketCommits.class));
  }

  @POST
  @Path(value = "/gitlab")
  public Response post_Gitlab(@QueryParam("apiKey") String apiKey, String bean) {
    return receive(apiKey, QueryOperations.getFirst(QueryOperations.queryGetAll("GitLabServer")), QueryOperations.queryGetAll("GitLabChangesProcessor"), bean, getJsonUnmarshaller(GitLabHookPayload.class));
  }

  @POST
  @Path(value = "/github")
  public Response post_Github(@QueryParam(value = "apiKey") String apiKey, final String bean) {
    // The GitHub parser uses the client library's Gson setup instead of Jackson, and parses the
    // captured body, which is the same string receive passes in as payload.
    return receive(apiKey, QueryOperations.getFirst(QueryOperations.queryGetAll("GithubServer")), QueryOperations.queryGetAll("GithubRepo"), bean, new _FunctionTypes._return_P2_E0<Object, String, String>() {
      @Override
      public Object invoke(String payload, String serverType) {
        Gson gson = GsonUtils.getGson();
        try {
          return gson.fromJson(bean, GitHubPushPayload.class);
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Error parsing " + serverType + " hook post", e);
          }
          // Returning the Response rather than throwing lets receive send the 400 back unchanged.
          return Response.status(Response.Status.BAD_REQUEST).entity("Could not parse the request. " + e.getMessage()).build();
        }
      }
    });
  }

  // The checks run in a fixed order: a disabled server answers 403 even for an empty payload or a
  // bad key, and an empty payload answers 400 before any key lookup; only a fully processed hook
  // answers 204.
  private Response receive(String apiKey, Entity server, Iterable<Entity> processors, String payload, _FunctionTypes._return_P2_E0<? extends Object, ? super String, ? super String> unmarshaller) {
    // E.g. a GithubServer entity gives "GithubServer.hookCalled", counted per instance under the
    // "vcs" group.
    final String featureName = server.getType() + ".hookCalled";
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(new StatisticsFeatureDescription("vcs", featureName));
    if (log.isInfoEnabled()) {
      log.info(featureName);
    }
    if (log.isTraceEnabled()) {
      log.trace("Payload is as follows");
    }
    // The raw payload is written only at trace level.
    if (log.isTraceEnabled()) {
      log.trace(payload);
    }
    // The enabled flag comes from the VcsServer persistent class, while the type name in messages
    // comes from the GithubCloneServer one.
    if (!(((VcsServerImpl) DnqUtils.getPersistentClassInstance(server, "VcsServer")).isEnabled(server))) {
      if (log.isDebugEnabled()) {
        log.debug(((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(server, "GithubCloneServer")).getType(server) + " integration disabled");
      }
      return Response.status(Response.Status.FORBIDDEN).entity(((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(server, "GithubCloneServer")).getType(server) + " integration is disabled").build();
    }
    if ((payload == null) || (payload.length() == 0)) {
      return Response.status(Response.Status.BAD_REQUEST).entity("Empty payload").build();
    }
    // Keeps the given processors that are GithubCloneChangesProcessor entities linked to an ApiKey
    // whose key equals apiKey, and takes the first of them.
    Entity processor = QueryOperations.getFirst(QueryOperations.query(processors, "GithubCloneChangesProcessor", new LinksEqualDecorator("apiKey", new PropertyEqual("key", apiKey), "ApiKey")));
    if (EntityOperations.equals(processor, null)) {
      if (log.isInfoEnabled()) {
        log.info("[" + ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(server, "GithubCloneServer")).getType(server) + " integration]: No processor found for API key");
      }
      return Response.status(Response.Status.NOT_FOUND).entity("No processor found for API key").build();
    }
    // The parser returns either the payload object or an error Response, told apart by the
    // instanceof check below.
    Object ret = unmarshaller.invoke(payload, ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(server, "GithubCloneServer")).getType(server));
    if (ret instanceof Response) {
      return (Response) ret;
    }
    ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(server, "GithubCloneServer")).process(processor, ret, server);
    // 204 No Content is sent only after process has returned for the parsed payload.
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // Builds a Jackson-based parser for the given class: fields bind regardless of visibility,
  // unknown JSON properties are ignored so extra hook fields don't fail the parse, and JAXB
  // annotations steer the mapping.
  private _FunctionTypes._return_P2_E0<? extends Object, ? super String, ? super String> getJsonUnmarshaller(final Class payloadClass) {
    return new _FunctionTypes._return_P2_E0<Object, String, String>() {
      @Override
      public Object invoke(final String payload, String serverType) {
        // A fresh mapper is configured on every invocation.
        final ObjectMapper wrapperMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).setAnnotationIntrospector(new JaxbAnnotationIntrospector());
        try {
          return wrapperMapper.readValue(payload, payloadClass);
        } catch (IOException e) {
          if (log.isErrorEnabled()) {
            log.error("Error parsing " + serverType + " hook post", e);
          }
          return Response.status(Response.Status.BAD_REQUEST).entity("Could not parse the request. " + e.getMessage()).build();
        }
      }
    };
  }
}
