// Stand-in for the host's servlet container: serves a Jersey application on a JDK HttpServer context.
// Unlike jersey-container-jdk-http's handler, it allows @Suspended AsyncResponse (resumed before the method returns).
package standin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.ws.rs.core.SecurityContext;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.ContainerResponseWriter;

public class JerseyHandler implements HttpHandler {
  private static final SecurityContext ANONYMOUS = new SecurityContext() {
    public Principal getUserPrincipal() {
      return null;
    }

    public boolean isUserInRole(String role) {
      return false;
    }

    public boolean isSecure() {
      return false;
    }

    public String getAuthenticationScheme() {
      return null;
    }
  };
  private final ApplicationHandler app;

  public JerseyHandler(ResourceConfig config) {
    app = new ApplicationHandler(config);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
    URI base = URI.create(host + exchange.getHttpContext().getPath() + "/");
    String uri = host + exchange.getRequestURI();
    java.io.InputStream body = exchange.getRequestBody();
    // as in the servlet container, a form post's fields are request parameters (read by @QueryParam) and its body is spent
    if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
      uri += (exchange.getRequestURI().getRawQuery() == null ? "?" : "&") + new String(body.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
      body = java.io.InputStream.nullInputStream();
    }
    ContainerRequest request = new ContainerRequest(base, URI.create(uri),
        exchange.getRequestMethod(), ANONYMOUS, new MapPropertiesDelegate(), app.getConfiguration());
    request.setEntityStream(body);
    for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
      request.getHeaders().addAll(h.getKey(), h.getValue());
    }
    request.setWriter(new Writer(exchange));
    app.handle(request);
  }

  private static class Writer implements ContainerResponseWriter {
    private final HttpExchange exchange;

    Writer(HttpExchange exchange) {
      this.exchange = exchange;
    }

    @Override
    public OutputStream writeResponseStatusAndHeaders(long length, ContainerResponse response) {
      try {
        for (Map.Entry<String, List<String>> h : response.getStringHeaders().entrySet()) {
          exchange.getResponseHeaders().put(h.getKey(), h.getValue());
        }
        int status = response.getStatus();
        exchange.sendResponseHeaders(status, status == 204 || status == 304 || length == 0 ? -1 : Math.max(length, 0));
        return exchange.getResponseBody();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public boolean suspend(long timeOut, TimeUnit timeUnit, TimeoutHandler timeoutHandler) {
      return true;
    }

    /**
     * Has an empty body, so a time-out set later on a suspended AsyncResponse has no effect here.
     */
    @Override
    public void setSuspendTimeout(long timeOut, TimeUnit timeUnit) {
    }

    @Override
    public void commit() {
      exchange.close();
    }

    @Override
    public void failure(Throwable error) {
      try {
        exchange.sendResponseHeaders(500, -1);
      } catch (IOException | RuntimeException ignored) {
        // headers were sent already
      }
      exchange.close();
    }

    @Override
    public boolean enableResponseBuffering() {
      return false;
    }
  }
}
