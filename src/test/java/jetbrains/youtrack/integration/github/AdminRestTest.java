/*
 * Tests the plug-in's admin REST endpoints against the host and hosting server that HostTestBase
 * starts. The helpers build processor JSON for each of the three services, so the tests can list
 * remote repositories and branches, add and update servers, and add and remove processors.
 * Removing a processor also removes its webhook. Further tests check that remote refusals map to
 * JSON errors carrying the remote status, and that a user without permission gets 403.
 */
package jetbrains.youtrack.integration.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import org.junit.jupiter.api.Test;

/** Admin REST of the plug-in: remote repositories and branches, hosting servers, a project's processors. */
class AdminRestTest extends HostTestBase {
  /**
   * Both paths are relative to the host URL; processors are listed and added under project DEMO.
   */
  static final String SERVERS = "api/admin/integrations/vcsHostingServers";
  static final String PROCESSORS = "api/admin/projects/DEMO/vcsChangesProcessors";

  /**
   * Refers to the first stored GithubServer by id. extra is appended raw and must start with a
   * comma: gh("t", "") ends with "oauthToken":"t"}, while gh("t", ",\"repository\":\"demo\"") adds
   * a repository field.
   */
  static String gh(String token, String extra) {
    return "{\"$type\":\"GitHubChangesProcessor\",\"server\":{\"id\":\"" + server("GithubServer").toIdString()
        + "\"},\"oauthToken\":\"" + token + "\"" + extra + "}";
  }

  static String gl(String extra) {
    return "{\"$type\":\"GitLabChangesProcessor\",\"server\":{\"id\":\"" + server("GitLabServer").toIdString()
        + "\"},\"token\":\"gl-token\"" + extra + "}";
  }

  /**
   * The password is a parameter so a test can send a wrong one and expect 401.
   */
  static String bb(String password, String extra) {
    return "{\"$type\":\"BitBucketChangesProcessor\",\"server\":{\"id\":\"" + server("BitBucketServer").toIdString()
        + "\"},\"login\":\"bb-user\",\"password\":\"" + password + "\"" + extra + "}";
  }

  /**
   * Posts as admin to remote/<what>, wrapping the processor JSON under changesProcessor; the
   * repository field is added only when it is not null.
   */
  static HttpResponse<String> remote(String what, String processor, String repository) throws Exception {
    return call("POST", "api/admin/integrations/vcs/remote/" + what, "admin",
        "{\"changesProcessor\":" + processor + (repository == null ? "" : ",\"repository\":\"" + repository + "\"") + "}");
  }

  /** The names of the listed repositories, each as name|handle. */
  static List<String> repos(String processor) throws Exception {
    HttpResponse<String> response = remote("repositories", processor, null);
    assertEquals(200, response.statusCode(), response.body());
    List<String> result = new ArrayList<>();
    json(response).get("repoInfos").forEach(r -> result.add(r.get("name").asText() + "|" + r.get("handle").asText()));
    return result;
  }

  /**
   * JSON nulls become Java nulls, so an unmatched branch can be asserted as null; every other node
   * is taken as text, so booleans read "true" or "false".
   */
  static List<String> texts(JsonNode array) {
    List<String> result = new ArrayList<>();
    array.forEach(n -> result.add(n.isNull() ? null : n.asText()));
    return result;
  }

  @Test
  void listsTheOwnersRepositoriesOnGitLab() throws Exception {
    // The owner gl-user limits the listing to that namespace.
    HttpResponse<String> response = remote("repositories", gl(",\"repositoryOwner\":\"gl-user\""), null);
    assertEquals(200, response.statusCode(), response.body());
    JsonNode infos = json(response).get("repoInfos");
    assertEquals(1, infos.size(), response.body()); // gl-group/tools is in another namespace
    assertEquals("2001", infos.get(0).get("id").asText());
    assertEquals("demo", infos.get(0).get("name").asText());
    assertEquals("gl-user/demo", infos.get(0).get("handle").asText());
  }

  @Test
  void listsBitbucketBranchesWithTheirLogicalNames() throws Exception {
    // The branch names are sorted because their order is not asserted. branchesMatch is compared
    // unsorted with branches, so each branch's match sits at the same position as the branch.
    HttpResponse<String> response = remote("branches", bb("bb-pass", ",\"repositoryOwner\":\"bb-user\",\"branchSpecification\":\"+:refs/heads/(*)\""), "Demo Repo");
    assertEquals(200, response.statusCode(), response.body());
    JsonNode body = json(response);
    List<String> branches = texts(body.get("branches"));
    assertEquals(List.of("feature/x", "master"), branches.stream().sorted().toList());
    assertEquals(branches, texts(body.get("branchesMatch")));
    // The one-line specification yields one validity entry.
    assertEquals(List.of("true"), texts(body.get("branchSpecValidity")));
  }

  @Test
  void listsAddsAndUpdatesServers() throws Exception {
    // The predefined servers of all three services are listed.
    HttpResponse<String> list = call("GET", SERVERS, "admin", null);
    assertEquals(200, list.statusCode(), list.body());
    List<String> types = new ArrayList<>();
    json(list).forEach(s -> types.add(s.get("$type").asText()));
    assertTrue(types.containsAll(List.of("GitHubServer", "GitLabServer", "BitBucketServer")), list.body());

    HttpResponse<String> added = call("POST", SERVERS, "admin", "{\"$type\":\"GitLabServer\",\"url\":\"https://gitlab.example.com\"}");
    assertEquals(200, added.statusCode(), added.body());
    String id = json(added).get("id").asText();
    assertEquals("https://gitlab.example.com", MemoryStore.getEntity(id).getProperty("url"));
    assertEquals("GitLabServer", MemoryStore.getEntity(id).getType());

    // An update by id changes the stored URL in place.
    HttpResponse<String> updated = call("POST", SERVERS + "/" + id, "admin", "{\"url\":\"https://git.example.com\"}");
    assertEquals(200, updated.statusCode(), updated.body());
    assertEquals("https://git.example.com", MemoryStore.getEntity(id).getProperty("url"));
  }

  /** Adding a processor fills login and owner and creates the hook; removing it deletes the hook. */
  @Test
  void addsListsAndRemovesProcessorsWithTheirHooks() throws Exception {
    Map<String, String> bodies = Map.of(
        "github", gh("gh-token", ",\"repository\":\"demo\",\"branchSpecification\":\"+:refs/heads/(*)\""),
        "gitlab", gl(",\"repository\":\"demo\",\"repositoryId\":\"2001\""),
        "bitbucket", bb("bb-pass", ",\"repository\":\"Demo Repo\""));
    // The owner of each service is expected both as login and as repoOwnerName, though the GitHub
    // body gives neither.
    Map<String, String> owners = Map.of("github", "octo", "gitlab", "gl-user", "bitbucket", "bb-user");
    List<Entity> added = new ArrayList<>();
    for (String service : List.of("github", "gitlab", "bitbucket")) {
      Entity cp = addProcessor(bodies.get(service));
      added.add(cp);
      String owner = owners.get(service);
      assertEquals(owner, cp.getProperty("login"), service);
      assertEquals(owner, cp.getProperty("repoOwnerName"), service);
      // Bitbucket hooks are looked up by the repository name Demo Repo, the others by demo.
      List<Map<String, Object>> hooks = hosting.hooks(service, owner, service.equals("bitbucket") ? "Demo Repo" : "demo");
      assertEquals(1, hooks.size(), service);
      // The remote hook id arrives as a JSON number and is compared as a long with the stored
      // hookId.
      assertEquals(((Number) hooks.get(0).get("id")).longValue(), cp.getProperty("hookId"), service);
      // GitHub keeps the hook URL under config.url, the other services at top-level url.
      Object url = service.equals("github") ? ((Map<?, ?>) hooks.get(0).get("config")).get("url") : hooks.get(0).get("url");
      String key = (String) cp.getLink("apiKey").getProperty("key");
      // The hook URL is the host URL plus rest/vcsHooksReceiver/<service>?apiKey=<key>, which ties
      // the hook to the processor's own ApiKey.
      assertTrue(String.valueOf(url).startsWith(host.getUrl() + "rest/vcsHooksReceiver/" + service + "?apiKey=" + key), service + " " + url);
    }

    HttpResponse<String> list = call("GET", PROCESSORS, "admin", null);
    assertEquals(200, list.statusCode(), list.body());
    List<String> listed = new ArrayList<>();
    json(list).forEach(p -> listed.add(p.get("$type").asText() + " " + p.get("id").asText()));
    // containsAll, because the project may list other processors too.
    assertTrue(listed.containsAll(List.of("GitHubChangesProcessor " + added.get(0).toIdString(),
        "GitLabChangesProcessor " + added.get(1).toIdString(), "BitBucketChangesProcessor " + added.get(2).toIdString())), list.body());

    for (Entity cp : added) {
      // DELETE answers 204 and removes the entity; the empty hook lists after the loop show that
      // removal also deleted each remote hook.
      HttpResponse<String> removed = call("DELETE", PROCESSORS + "/" + cp.toIdString(), "admin", null);
      assertEquals(204, removed.statusCode(), removed.body());
      assertNull(MemoryStore.getEntity(cp.toIdString()));
    }
    assertTrue(hosting.hooks("github", "octo", "demo").isEmpty());
    assertTrue(hosting.hooks("gitlab", "gl-user", "demo").isEmpty());
    assertTrue(hosting.hooks("bitbucket", "bb-user", "Demo Repo").isEmpty());
  }

  @Test
  void githubHookLookupSkipsAnotherServicesWebhook() throws Exception {
    // another service's webhook comes first on the repository: GitHub names every webhook "web"
    String hooks = hosting.getUrl() + "api/v3/repos/octo/demo/hooks";
    // Adds a webhook for another receiver straight through the hosting API before the processor is
    // added, so it comes first on the repository.
    HttpResponse<String> foreign = HTTP.send(HttpRequest.newBuilder(URI.create(hooks)).header("Authorization", "token gh-token")
        .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"web\",\"config\":{\"url\":\"https://ci.example.com/hook\"}}")).build(), HttpResponse.BodyHandlers.ofString());
    Entity cp = addProcessor(gh("gh-token", ",\"repository\":\"demo\""));
    Object ours = cp.getProperty("hookId");
    try {
      // The lookup must succeed and leave hookId as it was, so it has found the processor's own
      // hook, not the one added first.
      assertTrue(new GitHubRest((String) server("GithubServer").getProperty("url"), null).getHookSettingsForRepo(cp));
      assertEquals(ours, cp.getProperty("hookId"));
    } finally {
      call("DELETE", PROCESSORS + "/" + cp.toIdString(), "admin", null);
      HTTP.send(HttpRequest.newBuilder(URI.create(hooks + "/" + json(foreign).get("id").asText())).header("Authorization", "token gh-token")
          .DELETE().build(), HttpResponse.BodyHandlers.discarding());
    }
  }

  @Test
  void remoteRefusalsBecomeJsonErrorsWithTheRemoteStatus() throws Exception {
    HttpResponse<String> badToken = remote("repositories", gh("bad-token", ""), null); // GithubException
    assertEquals(401, badToken.statusCode(), badToken.body());
    assertTrue(json(badToken).has("error"), badToken.body());

    // A wrong Bitbucket password is reported with the remote status 401 and an error field.
    HttpResponse<String> badPassword = remote("repositories", bb("wrong", ""), null);
    assertEquals(401, badPassword.statusCode(), badPassword.body()); // JerseyClientExceptionWrapper
    assertTrue(json(badPassword).has("error"), badPassword.body());

    // An unknown repository name yields the remote 404.
    HttpResponse<String> unknownRepo = remote("branches", gl(",\"repositoryOwner\":\"gl-user\""), "nothing");
    assertEquals(404, unknownRepo.statusCode(), unknownRepo.body());

    // no admin permission on acme/readonly: no hook, so no processor
    int before = MemoryStore.getAll("GithubRepo").size();
    // Adding fails because the hook cannot be created without admin permission, and the unchanged
    // GithubRepo count shows no processor entity is kept.
    HttpResponse<String> noAdmin = call("POST", PROCESSORS, "admin", gh("gh-token", ",\"repositoryOwner\":\"acme\",\"repository\":\"readonly\""));
    assertEquals(404, noAdmin.statusCode(), noAdmin.body());
    assertEquals("You do not have admin permission on the repository", json(noAdmin).get("error").asText());
    assertEquals(before, MemoryStore.getAll("GithubRepo").size());
  }

  @Test
  void ownerFallsBackToTheServerLoginAndGitHubListsAdminReposOnly() throws Exception {
    // With no repositoryOwner the listing uses the token's own account; GitHub lists only
    // repositories where the token has admin permission.
    assertEquals(List.of("demo|demo"), repos(gh("gh-token", ""))); // own repositories of octo
    assertEquals(List.of("widgets|widgets"), repos(gh("gh-token", ",\"repositoryOwner\":\"acme\""))); // organisation, not readonly
    // Another token asking for octo's repositories gets an empty list, since that user is no admin
    // there.
    assertEquals(List.of(), repos(gh("gh-other-token", ",\"repositoryOwner\":\"octo\""))); // another user's, other is no admin
    // GitLab's handle is owner/name, while Bitbucket's handle is a slug that differs from the
    // display name.
    assertEquals(List.of("demo|gl-user/demo"), repos(gl("")));
    assertEquals(List.of("Demo Repo|demo-repo"), repos(bb("bb-pass", "")));
  }

  @Test
  void branchesMatchTheSpecAndBadSpecLinesAreReported() throws Exception {
    // Three specification lines joined by an escaped newline that JSON decodes; the third line,
    // with **, is reported as invalid.
    String spec = "+:refs/heads/(*)\\n-:refs/heads/feature/*\\n+:refs/heads/**";
    HttpResponse<String> response = remote("branches", gh("gh-token", ",\"branchSpecification\":\"" + spec + "\""), "demo");
    assertEquals(200, response.statusCode(), response.body());
    JsonNode body = json(response);
    assertEquals(List.of("master", "feature/x"), texts(body.get("branches")));
    // master maps to master, while feature/x, which the minus line names, maps to null.
    assertEquals(Arrays.asList("master", null), texts(body.get("branchesMatch")));
    assertEquals(List.of("true", "true", "false"), texts(body.get("branchSpecValidity")));
  }

  @Test
  void accessIsRefusedWithoutPermissionAndPredefinedServersAreNotUpdated() throws Exception {
    // User dev lacks admin permission: every read and write answers 403, and the refused POST
    // creates no hook.
    assertEquals(403, call("GET", SERVERS, "dev", null).statusCode());
    assertEquals(403, call("POST", SERVERS, "dev", "{\"$type\":\"GitHubServer\",\"url\":\"https://ghe.example.com\"}").statusCode());
    assertEquals(403, call("GET", PROCESSORS, "dev", null).statusCode());
    assertEquals(403, call("POST", PROCESSORS, "dev", gh("gh-token", ",\"repository\":\"demo\"")).statusCode());
    assertTrue(hosting.hooks("github", "octo", "demo").isEmpty());

    // The predefined Bitbucket server cannot be updated even by admin: the answer is 403 and the
    // stored URL stays as it was.
    Entity bitbucket = server("BitBucketServer");
    Object url = bitbucket.getProperty("url");
    HttpResponse<String> update = call("POST", SERVERS + "/" + bitbucket.toIdString(), "admin", "{\"url\":\"https://bb.example.com\"}");
    assertEquals(403, update.statusCode(), update.body());
    assertEquals(url, bitbucket.getProperty("url"));
  }
}
