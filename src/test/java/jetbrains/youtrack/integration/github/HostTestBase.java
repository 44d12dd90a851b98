package jetbrains.youtrack.integration.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import standin.host.HostMain;
import standin.hosting.HostingServer;

/** Starts the hosting-service stand-in and the host stand-in with the plug-in, on free local ports, for each test class. */
abstract class HostTestBase {
  static final ObjectMapper JSON = new ObjectMapper();
  static final HttpClient HTTP = HttpClient.newHttpClient();
  static HostingServer hosting;
  static HostMain host;

  @BeforeAll
  static void startHost() throws Exception {
    // Port 0 takes a free port; getUrl reports the one actually bound.
    hosting = HostingServer.start(0, Path.of("stubs/standin/hosting/hosting-data.json"));
    // the sample host data without its fixed base URL: the host then uses its own
    ObjectNode data = (ObjectNode) JSON.readTree(Path.of("stubs/standin/host/host-data.json").toFile());
    // Without it the host's base URL equals host.getUrl(), which cleanUp and the hook URL checks
    // rely on.
    data.remove("baseUrl");
    Path file = Files.createTempFile("host-data", ".json");
    JSON.writeValue(file.toFile(), data);
    // The host is given the hosting URL so its servers point at it.
    host = HostMain.start(0, file, hosting.getUrl());
  }

  @AfterAll
  static void stopHost() {
    host.stop();
    hosting.stop();
  }

  /** An HTTP call to the host as the given user (null: anonymous); a non-null body is sent as JSON. */
  static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getUrl() + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json");
    if (user != null) {
      // Basic auth with an empty password, e.g. "admin:" encoded in Base64.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
    }
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static JsonNode json(HttpResponse<String> response) throws Exception {
    return JSON.readTree(response.body());
  }

  /** The first stored entity of the type (subtypes included) whose property has the value. */
  static Entity find(String type, String property, Object value) {
    // value must not be null, since value.equals is called on it.
    return MemoryStore.getAll(type).stream().filter(e -> value.equals(e.getProperty(property))).findFirst().orElse(null);
  }

  static Entity server(String type) {
    // The first entity of the type; an empty list fails with an index error.
    return MemoryStore.getAll(type).get(0);
  }

  /** Adds a processor to project DEMO the way an admin does and returns the stored entity. */
  static Entity addProcessor(String json) throws Exception {
    HttpResponse<String> response = call("POST", "api/admin/projects/DEMO/vcsChangesProcessors", "admin", json);
    // Any status other than 200 fails the test, with the status and the body.
    if (response.statusCode() != 200) {
      throw new AssertionError(response.statusCode() + " " + response.body());
    }
    return MemoryStore.getEntity(json(response).get("id").asText());
  }
}
