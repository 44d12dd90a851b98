// Stand-in for the host's data: fills the in-memory store from a plain JSON host data file (see host-data.json).
package standin.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;

public class HostData {
  /** Loads the file into the store; returns the NotificationsConfig entity (baseUrl falls back to defaultBaseUrl). */
  public static Entity load(Path file, String defaultBaseUrl) throws IOException {
    JsonNode data = file == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(file.toFile());
    Entity config = MemoryStore.newEntity("NotificationsConfig");
    config.setProperty("baseUrl", data.path("baseUrl").asText(defaultBaseUrl));
    Map<String, Entity> projects = new HashMap<>();
    for (JsonNode p : data.path("projects")) {
      Entity project = MemoryStore.newEntity("Project");
      project.setProperty("shortName", p.path("shortName").asText());
      project.setProperty("name", p.path("name").asText(p.path("shortName").asText()));
      projects.put(p.path("shortName").asText(), project);
    }
    for (JsonNode i : data.path("issues")) {
      String id = i.path("id").asText();
      Entity issue = MemoryStore.newEntity("Issue");
      issue.setLink("project", projects.get(id.substring(0, id.lastIndexOf('-'))));
      issue.setProperty("numberInProject", Long.valueOf(id.substring(id.lastIndexOf('-') + 1)));
      issue.setProperty("summary", i.path("summary").asText(""));
      issue.setProperty("description", i.path("description").asText(""));
    }
    Map<String, Entity> groups = new HashMap<>();
    group(groups, "All Users");
    for (JsonNode g : data.path("groups")) {
      group(groups, g.asText());
    }
    for (JsonNode u : data.path("users")) {
      Entity user = MemoryStore.newEntity("User");
      user.setProperty("login", u.path("login").asText());
      user.setProperty("email", u.path("email").asText(null));
      user.setProperty("fullName", u.path("fullName").asText(u.path("login").asText()));
      StringBuilder permissions = new StringBuilder();
      for (JsonNode p : u.path("permissions")) {
        permissions.append(permissions.length() == 0 ? "" : ",").append(p.asText());
      }
      user.setProperty("permissions", permissions.toString());
      user.addLink("groups", groups.get("All Users"));
      for (JsonNode g : u.path("groups")) {
        user.addLink("groups", group(groups, g.asText()));
      }
      for (JsonNode p : u.path("projects")) {
        user.addLink("projects", projects.get(p.asText()));
      }
    }
    return config;
  }

  private static Entity group(Map<String, Entity> groups, String name) {
    return groups.computeIfAbsent(name, n -> {
      Entity g = MemoryStore.newEntity("UserGroup");
      g.setProperty("name", n);
      return g;
    });
  }
}
