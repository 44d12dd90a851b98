/*
 * Exercises the host's GitHub commit pages over real HTTP: the checkCommit redirect, the
 * CommitNotFound error page, commit-hash links in issue text, and author hints on recorded
 * changes. Each test starts from a DEMO project with no changes processor, because
 * removeProcessors deletes them through the admin REST API. Each test then adds GitHub processors
 * with addGitHub, and the outcome depends on how many there are and which repository holds the
 * commit. Requests, store lookups and base URLs come from HostTestBase helpers such as call, json,
 * addProcessor, server, find, host and hosting.
 */
package jetbrains.youtrack.integration.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import jetbrains.exodus.entitystore.Entity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The commit check redirect, the CommitNotFound page, commit-hash links and change hints on the issue page. */
class PagesTest extends HostTestBase {
  /**
   * Never follows redirects, so the tests see checkCommit's own 302 or 303 status and Location
   * header rather than the target page's response.
   */
  private static final HttpClient NO_REDIRECTS = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
  private static final String HASH = "1a2b3c4d5e6f"; // in DEMO-1's description
  private static final String WIDGETS_SHA = "c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2"; // only in acme/widgets

  /** Each test starts with no processor in DEMO (removed as an admin does). */
  @BeforeEach
  void removeProcessors() throws Exception {
    // Lists DEMO's processors as admin and deletes each one, requiring 204 every time, so no test
    // inherits processors added by a test that ran before it.
    for (JsonNode p : json(call("GET", "api/admin/projects/DEMO/vcsChangesProcessors", "admin", null))) {
      assertEquals(204, call("DELETE", "api/admin/projects/DEMO/vcsChangesProcessors/" + p.get("id").asText(), "admin", null).statusCode());
    }
  }

  /**
   * Stores a GitHub processor for owner/repo on the GithubServer entity with branch specification
   * +:refs/heads/(*). The returned entity's apiKey link holds the key that the webhook receiver
   * checks.
   */
  private static Entity addGitHub(String owner, String repo) throws Exception {
    return addProcessor("{\"$type\":\"GitHubChangesProcessor\",\"server\":{\"id\":\"" + server("GithubServer").toIdString()
        + "\"},\"oauthToken\":\"gh-token\",\"repositoryOwner\":\"" + owner + "\",\"repository\":\"" + repo
        + "\",\"branchSpecification\":\"+:refs/heads/(*)\"}");
  }

  /**
   * The user is passed through to call, and null makes an anonymous request. Any status other than
   * 200 fails the test, with the body as the message.
   */
  private static String page(String path, String user) throws Exception {
    HttpResponse<String> response = call("GET", path, user, null);
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * The owner/repo and sha are appended directly to the hosting base URL: octo/demo and abc1234
   * give that base followed by octo/demo/commit/abc1234.
   */
  private static String commitUrl(String fullName, String sha) {
    return hosting.getUrl() + fullName + "/commit/" + sha;
  }

  @Test
  void checkCommitRedirectsToFirstRepositoryWithTheCommitElseToCommitNotFound() throws Exception {
    // octo/demo is added first and lacks WIDGETS_SHA, so a 302 to acme/widgets shows that the
    // lookup moves on past repositories without the commit.
    addGitHub("octo", "demo");
    addGitHub("acme", "widgets");
    HttpResponse<String> found = NO_REDIRECTS.send(HttpRequest.newBuilder(URI.create(
        host.getUrl() + "rest/gitHub/checkCommit?issueId=DEMO-1&sha=" + WIDGETS_SHA)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, found.statusCode(), found.body());
    assertEquals(commitUrl("acme/widgets", WIDGETS_SHA), found.headers().firstValue("Location").orElse(null));

    // abc1234 is in neither repository, so the answer is 303 to CommitNotFound, which carries the
    // same issueId and sha.
    HttpResponse<String> missing = NO_REDIRECTS.send(HttpRequest.newBuilder(URI.create(
        host.getUrl() + "rest/gitHub/checkCommit?issueId=DEMO-1&sha=abc1234")).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(303, missing.statusCode(), missing.body());
    assertEquals(host.getUrl() + "CommitNotFound?issueId=DEMO-1&sha=abc1234", missing.headers().firstValue("Location").orElse(null));
  }

  @Test
  void commitNotFoundPageInErrorLayoutWithALinkPerRepositoryAndBack() throws Exception {
    addGitHub("octo", "demo");
    addGitHub("acme", "widgets");
    // The request is anonymous (user null) and must still answer 200.
    String page = page("CommitNotFound?issueId=DEMO-1&sha=abc1234", null);
    assertTrue(page.contains("<title>YouTrack | Commit Not Found</title>"), page);
    assertTrue(page.contains("<body class=\"errorPage error404\">"), page);
    assertTrue(page.contains("<h1 class=\"errorPage-title\">No VCS commit found</h1>"), page);
    assertTrue(page.contains("We failed to find the commit in any of the repositories associated with the project."), page);
    assertTrue(page.contains("Do not trust YouTrack? Try it yourself:"), page);
    assertTrue(page.contains("<a href=\"" + commitUrl("octo/demo", "abc1234") + "\">octo/demo</a>"), page);
    assertTrue(page.contains("<a href=\"" + commitUrl("acme/widgets", "abc1234") + "\">acme/widgets</a>"), page);
    // the Back link's ref path is made of the layout's and the template's names (controller's templateName)
    assertTrue(page.contains("<a cn=\"Error.CommitNotFound.back\" id=\"Error.CommitNotFound.back\" class=\"errorPage__back\""), page);
    // (?s) lets .* cross line breaks, and \s* lets the Back label sit indented or on its own line
    // inside the anchor.
    assertTrue(page.matches("(?s).*<a cn=[^>]*>\\s*Back\\s*</a>.*"), page);
  }

  @Test
  void commitHashInIssueTextLinksToTheCommitOfTheOnlyRepository() throws Exception {
    // With exactly one processor the hash links straight to that repository's commit page instead
    // of the checkCommit redirect.
    addGitHub("octo", "demo");
    String page = page("issue/DEMO-1", "dev");
    assertTrue(page.contains("<a class=\"gitCommitHash\" title=\"Looks like a git commit hash\" hash=\"" + HASH + "\" href=\""
        + commitUrl("octo/demo", HASH) + "\">" + HASH + "</a>"), page);
  }

  @Test
  void recordedChangesShowCommonAndNoUserHintsWithTheReason() throws Exception {
    Entity processor = addGitHub("octo", "demo");
    // The webhook receiver is authenticated by this key in the query string, not by a signed-in
    // user, so call gets null as the user.
    String key = (String) processor.getLink("apiKey").getProperty("key");
    String known = "7a000000000000000000000000000000000000a1";
    String unknown = "7a000000000000000000000000000000000000b2";
    // Both commits mention DEMO-1. Only the first author's e-mail belongs to the user dev, so the
    // second must come out with a no-user hint.
    String push = "{\"ref\":\"refs/heads/master\",\"repository\":{\"name\":\"demo\",\"full_name\":\"octo/demo\",\"owner\":{\"login\":\"octo\"}},"
        + "\"commits\":[" + commit(known, "DEMO-1 Known author", "Octo Dev", "dev@example.com") + ","
        + commit(unknown, "DEMO-1 Unknown author", "Stranger", "stranger@example.com") + "]}";
    HttpResponse<String> hook = call("POST", "rest/vcsHooksReceiver/github?apiKey=" + key, null, push);
    assertEquals(204, hook.statusCode(), hook.body());

    String page = page("issue/DEMO-1", "admin");
    String knownChange = change(page, known);
    assertTrue(knownChange.contains("<div class=\"vcsHint\"><span class=\"author\">dev</span>"), knownChange);
    assertTrue(knownChange.contains("<span class=\"branch\">master</span>"), knownChange);
    // A change whose author resolved to a user carries no vcsHintNoUser block.
    assertFalse(knownChange.contains("vcsHintNoUser"), knownChange);

    String unknownChange = change(page, unknown);
    assertTrue(unknownChange.contains("<span class=\"author\">Stranger</span>"), unknownChange);
    assertTrue(unknownChange.contains("<div class=\"vcsHintNoUser\">No user was found for the author of this change (Stranger).</div>"), unknownChange);
    // &#39; is the HTML-escaped apostrophe, so this checks that the reason text is escaped.
    assertTrue(unknownChange.contains("No user has the e-mail address of the change&#39;s author on GitHub."), unknownChange);
  }

  private static String commit(String sha, String message, String name, String email) {
    String user = "{\"name\":\"" + name + "\",\"email\":\"" + email + "\"}";
    return "{\"id\":\"" + sha + "\",\"message\":\"" + message + "\",\"timestamp\":\"2024-04-01T10:00:00Z\",\"author\":" + user + ",\"committer\":" + user + "}";
  }

  /** The issue page's block of the change with the version. */
  private static String change(String page, String version) {
    // The block starts at the change div that is followed directly by the version. It ends at the
    // next change div, or at the end of the page, so assertions on one change cannot match text
    // from another.
    int start = page.indexOf("<div class=\"change\">" + version);
    assertTrue(start >= 0, page);
    // Searching from start + 1 skips the block's own opening tag.
    int end = page.indexOf("<div class=\"change\">", start + 1);
    return page.substring(start, end < 0 ? page.length() : end);
  }

  @Test
  void linkProviderBranches_noProcessor_severalAccessible_noneAccessible() throws Exception {
    // Text ending in ".</div>" right after the hash proves the hash is rendered with no anchor
    // around it.
    String plain = "The fix is in commit " + HASH + ".</div>";
    // no processor in the project: no link
    assertTrue(page("issue/DEMO-1", "admin").contains(plain));

    // several accessible processors: link to the commit check
    addGitHub("octo", "demo");
    addGitHub("acme", "widgets");
    // With two processors no single repository can be chosen, so the link points at the
    // checkCommit redirect instead.
    String several = page("issue/DEMO-1", "dev");
    assertTrue(several.contains("hash=\"" + HASH + "\" href=\"" + host.getUrl() + "rest/gitHub/checkCommit?issueId=DEMO-1&sha=" + HASH + "\">"), several);

    // none accessible to the signed-in user (dev may no longer read DEMO): plain text
    Entity dev = find("User", "login", "dev");
    Entity demo = find("Project", "shortName", "DEMO");
    dev.deleteLink("projects", demo);
    // The finally block restores dev's link to DEMO even when an assertion fails, so later tests
    // still run with dev's access.
    try {
      String none = page("issue/DEMO-1", "dev");
      assertTrue(none.contains(plain), none);
      assertFalse(none.contains("gitCommitHash"), none);
    } finally {
      dev.addLink("projects", demo);
    }
  }
}
