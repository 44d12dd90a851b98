/*
 * Tests the GitHub, GitLab and Bitbucket push webhook receivers end to end. Each test posts a
 * hand-built payload to rest/vcsHooksReceiver/<service> with a processor's API key, then reads
 * VcsChange entities straight from MemoryStore to see what was recorded. The three processors are
 * added once in addProcessors and shared by every test. Tests that change servers, users, groups
 * or committer links therefore restore them in finally blocks. sha() gives every commit a fresh
 * version from a static counter, which keeps the changes of different tests apart in the shared
 * store. The github, gitlab and bitbucket payload builders all render their commit lists through
 * commits.
 */
package jetbrains.youtrack.integration.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Push webhooks of GitHub, GitLab and Bitbucket, and the author resolution behind them. */
class WebhookTest extends HostTestBase {
  /**
   * Closes each processor's JSON. Only refs/heads/master is accepted, so pushes to feature/x
   * record nothing.
   */
  private static final String SPEC = ",\"branchSpecification\":\"+:refs/heads/(master)\"}";
  private static Entity gh, gl, bb, dev;
  /**
   * Backs sha(). It is never reset, so versions stay unique across all tests in the class.
   */
  private static int seq;

  @BeforeAll
  static void addProcessors() throws Exception {
    gh = addProcessor("{\"$type\":\"GitHubChangesProcessor\",\"server\":{\"id\":\"" + server("GithubServer").toIdString()
        + "\"},\"oauthToken\":\"gh-token\",\"repository\":\"demo\"" + SPEC);
    // gitlab() always sends project_id 2001, matching this repositoryId, yet a push for
    // gl-group/tools records nothing, so the path is checked as well.
    gl = addProcessor("{\"$type\":\"GitLabChangesProcessor\",\"server\":{\"id\":\"" + server("GitLabServer").toIdString()
        + "\"},\"token\":\"gl-token\",\"repository\":\"demo\",\"repositoryId\":\"2001\"" + SPEC);
    // Pushes must carry the handle demo-repo as their slug. bb-user is the author login that,
    // together with dev's e-mail, resolves to dev in these tests.
    bb = addProcessor("{\"$type\":\"BitBucketChangesProcessor\",\"server\":{\"id\":\"" + server("BitBucketServer").toIdString()
        + "\"},\"login\":\"bb-user\",\"password\":\"bb-pass\",\"repository\":\"Demo Repo\",\"handle\":\"demo-repo\"" + SPEC);
    dev = find("User", "login", "dev");
  }

  @Test
  void githubPushRecordsChanges() throws Exception {
    String a = sha(), b = sha();
    assertEquals(204, post("github", gh, github("octo/demo", "refs/heads/master", a + " dev@example.com", b + " other@example.com")).statusCode());
    assertRecorded(a, dev, null);
    assertRecorded(b, null, "GITHUB_NO_USER_FOUND_IN_YOUTRACK");
    // a commit without author information
    String c = sha();
    // Removes the first commit's author object. [^}]* stops at that object's closing brace because
    // it holds no nested object, and the commit is still recorded with reason
    // GITHUB_NO_USER_INFO_PROVIDED.
    assertEquals(204, post("github", gh, github("octo/demo", "refs/heads/master", c + " dev@example.com").replaceFirst(",\"author\":\\{[^}]*}", "")).statusCode());
    assertRecorded(c, null, "GITHUB_NO_USER_INFO_PROVIDED");
  }

  @Test
  void gitlabPushRecordsChanges() throws Exception {
    String a = sha(), b = sha();
    assertEquals(204, post("gitlab", gl, gitlab("gl-user/demo", "refs/heads/master", a + " dev@example.com", b + " other@example.com")).statusCode());
    assertRecorded(a, dev, null);
    assertRecorded(b, null, "GITLAB_NO_USER_FOUND_IN_YOUTRACK");
  }

  @Test
  void bitbucketPushRecordsChanges() throws Exception {
    // the first commit has no branch: it takes the push's last one; the second author's e-mail is unknown to Bitbucket
    String a = sha(), b = sha(), c = sha();
    // commits reads the third word as the author login. bb-user with dev's e-mail resolves to dev,
    // while "other" with an unknown e-mail does not.
    assertEquals(204, post("bitbucket", bb, bitbucket("bb-user/demo-repo", "master", a + " dev@example.com bb-user", b + " other@example.com other")).statusCode());
    assertRecorded(a, dev, null);
    assertRecorded(b, null, "BITBUCKET_NO_USER_BY_EMAIL");
    // the same push as Bitbucket's POST service sends it: the form parameter payload
    String form = "payload=" + URLEncoder.encode(bitbucket("bb-user/demo-repo", "master", c + " dev@example.com bb-user"), StandardCharsets.UTF_8);
    // Built by hand rather than through call, so the form content type can be set.
    HttpRequest request = HttpRequest.newBuilder(URI.create(host.getUrl() + "rest/vcsHooksReceiver/bitbucket?apiKey=" + key(bb)))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
    assertEquals(204, HTTP.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    assertRecorded(c, dev, null);
  }

  @Test
  void errorAnswersRecordNothing() throws Exception {
    // Every error answer below must leave this count unchanged.
    int before = MemoryStore.getAll("VcsChange").size();
    String push = github("octo/demo", "refs/heads/master", sha() + " dev@example.com");
    String glPush = gitlab("gl-user/demo", "refs/heads/master", sha() + " dev@example.com");
    assertEquals(404, call("POST", "rest/vcsHooksReceiver/github?apiKey=no-such-key", null, push).statusCode());
    // Keys are looked up per receiver, so a valid GitHub key still gets 404 from the GitLab
    // receiver.
    assertEquals(404, post("gitlab", gh, glPush).statusCode(), "a GitHub processor's key is unknown to the GitLab receiver");
    assertEquals(400, post("github", gh, "").statusCode());
    assertEquals(400, post("bitbucket", bb, "").statusCode());
    // "{\"commits\": 7" is unterminated JSON and gives 400, as an empty body does.
    assertEquals(400, post("github", gh, "{\"commits\": 7").statusCode());
    assertEquals(400, post("gitlab", gl, "{\"commits\": 7").statusCode());
    List<Entity> servers = List.of(server("GithubServer"), server("GitLabServer"));
    // Disabling the servers makes their receivers answer 403. The finally block re-enables them so
    // that later tests can record.
    servers.forEach(s -> s.setProperty("enabled", false));
    try {
      assertEquals(403, post("github", gh, push).statusCode());
      assertEquals(403, post("gitlab", gl, glPush).statusCode());
    } finally {
      servers.forEach(s -> s.setProperty("enabled", true));
    }
    assertEquals(before, MemoryStore.getAll("VcsChange").size());
  }

  @Test
  void otherRepositoryOrBranchRecordsNothing() throws Exception {
    int before = MemoryStore.getAll("VcsChange").size();
    // Each push differs from an accepted one in just the repository or just the branch. All are
    // answered 204, yet none records a change.
    assertEquals(204, post("github", gh, github("acme/widgets", "refs/heads/master", sha() + " dev@example.com")).statusCode());
    assertEquals(204, post("github", gh, github("octo/demo", "refs/heads/feature/x", sha() + " dev@example.com")).statusCode());
    assertEquals(204, post("gitlab", gl, gitlab("gl-group/tools", "refs/heads/master", sha() + " dev@example.com")).statusCode());
    assertEquals(204, post("gitlab", gl, gitlab("gl-user/demo", "refs/heads/feature/x", sha() + " dev@example.com")).statusCode());
    assertEquals(204, post("bitbucket", bb, bitbucket("bb-user/other-repo", "master", sha() + " dev@example.com bb-user")).statusCode());
    assertEquals(204, post("bitbucket", bb, bitbucket("bb-user/demo-repo", "feature/x", sha() + " dev@example.com bb-user")).statusCode());
    assertEquals(before, MemoryStore.getAll("VcsChange").size());
  }

  @Test
  void userResolutionOutcomes() throws Exception {
    // Bitbucket: the service knows the e-mail, but as another login than the commit's author
    String mismatch = sha();
    // The status is not checked here; only the recorded change and its reason matter.
    post("bitbucket", bb, bitbucket("bb-user/demo-repo", "master", mismatch + " dev@example.com someone"));
    assertRecorded(mismatch, null, "BITBUCKET_NO_USER_BY_EMAIL");

    // several host users with the author's e-mail (compared ignoring case)
    Entity twin = MemoryStore.newEntity("User");
    twin.setProperty("login", "dev-twin");
    twin.setProperty("email", "DEV@example.com");
    try {
      String a = sha(), b = sha(), c = sha();
      post("github", gh, github("octo/demo", "refs/heads/master", a + " dev@example.com"));
      post("gitlab", gl, gitlab("gl-user/demo", "refs/heads/master", b + " dev@example.com"));
      post("bitbucket", bb, bitbucket("bb-user/demo-repo", "master", c + " dev@example.com bb-user"));
      assertRecorded(a, null, "GITHUB_USER_NOT_UNIQUE");
      assertRecorded(b, null, "GITLAB_USER_NOT_UNIQUE");
      assertRecorded(c, null, "BITBUCKET_USER_NOT_UNIQUE");
    } finally {
      twin.delete();
    }

    // committers group without dev: dev's commits are skipped, admin's and unknown authors' are recorded
    Entity reviewers = MemoryStore.newEntity("UserGroup");
    reviewers.setProperty("name", "reviewers");
    Entity admin = find("User", "login", "admin");
    admin.addLink("groups", reviewers);
    List<Entity> cps = List.of(gh, gl, bb);
    // Saves each processor's committers link in the order of cps, so the finally block can restore
    // them by index.
    List<Entity> committers = cps.stream().map(cp -> cp.getLink("committers")).collect(Collectors.toList());
    // reviewers contains only admin, so dev drops out of the committers while admin stays in.
    cps.forEach(cp -> cp.setLink("committers", reviewers));
    try {
      String a = sha(), b = sha(), c = sha(), d = sha(), e = sha();
      post("github", gh, github("octo/demo", "refs/heads/master", a + " dev@example.com", b + " admin@example.com", c + " other@example.com"));
      post("gitlab", gl, gitlab("gl-user/demo", "refs/heads/master", d + " dev@example.com"));
      post("bitbucket", bb, bitbucket("bb-user/demo-repo", "master", e + " dev@example.com bb-user"));
      // An empty list means the commit was skipped entirely, not recorded without a user.
      assertEquals(List.of(), changes(a));
      assertRecorded(b, admin, null);
      // An author with no matching user is still recorded, group or not, and keeps its no-user
      // reason.
      assertRecorded(c, null, "GITHUB_NO_USER_FOUND_IN_YOUTRACK");
      assertEquals(List.of(), changes(d));
      assertEquals(List.of(), changes(e));
    } finally {
      for (int i = 0; i < cps.size(); i++) {
        cps.get(i).setLink("committers", committers.get(i));
      }
      admin.deleteLink("groups", reviewers);
    }
  }

  private static String sha() {
    // %040x zero-pads the hex counter to 40 digits: seq 255 gives 38 zeros followed by ff. The
    // pre-increment makes the first value end in 01.
    return String.format("%040x", ++seq);
  }

  private static String key(Entity cp) {
    return (String) cp.getLink("apiKey").getProperty("key");
  }

  private static HttpResponse<String> post(String service, Entity cp, String body) throws Exception {
    // No user is signed in; the API key in the query is the only credential.
    return call("POST", "rest/vcsHooksReceiver/" + service + "?apiKey=" + key(cp), null, body);
  }

  /**
   * Scans every VcsChange in the store and keeps those whose version equals sha.
   */
  private static List<Entity> changes(String sha) {
    return MemoryStore.getAll("VcsChange").stream().filter(c -> sha.equals(c.getProperty("version"))).collect(Collectors.toList());
  }

  /** The commit is recorded once, as a change of DEMO-1 on branch master, with this user or no-user reason. */
  private static void assertRecorded(String sha, Entity user, String noUserReason) {
    List<Entity> changes = changes(sha);
    // Exactly one: a second record of the same version also fails.
    assertEquals(1, changes.size(), "changes of " + sha);
    Entity change = changes.get(0);
    // Rebuilds each linked issue's id from its project's shortName and numberInProject; the list
    // must be DEMO-1 alone.
    assertEquals(List.of("DEMO-1"), change.getLinks("issues").stream()
        .map(i -> i.getLink("project").getProperty("shortName") + "-" + i.getProperty("numberInProject")).collect(Collectors.toList()));
    assertEquals("master", change.getProperty("branch"));
    // assertSame requires the very same user entity, or null when no user was resolved.
    assertSame(user, change.getLink("user"));
    Entity reason = change.getLink("noUserReason");
    assertEquals(noUserReason, reason == null ? null : reason.getProperty("name"));
  }

  /** Each commit is "sha email [author login]"; the entries are the format's arguments 1-3 (author defaults to the e-mail's name). */
  private static String commits(String format, String... commits) {
    StringBuilder result = new StringBuilder();
    for (String c : commits) {
      // Appends the e-mail's part before @ as an extra word. For a two-word entry that word
      // becomes p[2], the default author. For a three-word entry it is a fourth word, and p[2]
      // stays the given login.
      String[] p = (c + " " + c.split(" ")[1].split("@")[0]).split(" ");
      // A comma is added only before the second and later entries, so the result is a bare
      // comma-separated list.
      result.append(result.length() == 0 ? "" : ",").append(String.format(format, p[0], p[1], p[2]));
    }
    return result.toString();
  }

  private static String github(String fullName, String ref, String... commits) {
    // The repository name and owner come from splitting fullName at its slash. The owner is sent
    // under name, and each commit's author name and username are both the login from commits.
    return "{\"ref\":\"" + ref + "\",\"repository\":{\"name\":\"" + fullName.split("/")[1] + "\",\"full_name\":\"" + fullName
        + "\",\"owner\":{\"name\":\"" + fullName.split("/")[0] + "\"}},\"commits\":[" + commits("{\"id\":\"%1$s\",\"message\":\"DEMO-1 fix\","
        + "\"timestamp\":\"2024-01-15T10:00:00+01:00\",\"author\":{\"name\":\"%3$s\",\"email\":\"%2$s\",\"username\":\"%3$s\"}}", commits) + "]}";
  }

  private static String gitlab(String path, String ref, String... commits) {
    // The homepage is built from the path, so it changes together with path_with_namespace, while
    // project_id stays 2001.
    return "{\"object_kind\":\"push\",\"ref\":\"" + ref + "\",\"project_id\":2001,\"project\":{\"path_with_namespace\":\"" + path
        + "\"},\"repository\":{\"homepage\":\"http://gitlab.example/" + path + "\"},\"commits\":[" + commits("{\"id\":\"%1$s\","
        + "\"message\":\"DEMO-1 fix\",\"timestamp\":\"2024-02-01T12:00:00+00:00\",\"author\":{\"name\":\"%3$s\",\"email\":\"%2$s\"}}", commits) + "]}";
  }

  /** Bitbucket's POST service payload: only the last commit names the branch. */
  private static String bitbucket(String ownerSlug, String branch, String... commits) {
    // %1$.12s cuts the sha to its first 12 characters for node, and raw_node keeps all 40. Every
    // entry starts with branch null.
    String list = commits("{\"author\":\"%3$s\",\"raw_author\":\"Some Dev <%2$s>\",\"branch\":null,\"files\":[{\"file\":\"a.txt\",\"type\":\"modified\"}],"
        + "\"message\":\"DEMO-1 fix\",\"node\":\"%1$.12s\",\"raw_node\":\"%1$s\",\"utctimestamp\":\"2024-03-02 14:45:00+00:00\"}", commits);
    // Only the last "branch":null is replaced; 13 is that text's length. All earlier commits keep
    // a null branch, as the payload's comment above says.
    list = list.substring(0, list.lastIndexOf("\"branch\":null")) + "\"branch\":\"" + branch + "\"" + list.substring(list.lastIndexOf("\"branch\":null") + 13);
    String[] os = ownerSlug.split("/");
    // absolute_url becomes /owner/slug/, and the name and slug are both the part after the slash.
    return "{\"canon_url\":\"https://bitbucket.org\",\"user\":\"" + os[0] + "\",\"repository\":{\"absolute_url\":\"/" + ownerSlug + "/\",\"name\":\""
        + os[1] + "\",\"owner\":\"" + os[0] + "\",\"slug\":\"" + os[1] + "\",\"scm\":\"git\"},\"commits\":[" + list + "]}";
  }
}
