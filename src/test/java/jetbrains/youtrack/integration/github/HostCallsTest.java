/*
 * Tests the extension points the host calls into: the base-URL change listener, each server type's
 * getChange, the user group merge handler, the migration refactoring and the legacy settings
 * marshallers. Processors are added over REST through HostTestBase, while legacy GithubRepo and
 * ApiKey entities are written straight into the store. cleanUp runs after each test, removing all
 * processors and restoring the base URL, so a test's hooks and settings do not leak into the next.
 */
package jetbrains.youtrack.integration.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Extension points the host calls: base-URL listener, getChange, group merge handler, migration, legacy marshallers. */
class HostCallsTest extends HostTestBase {
  /**
   * The name under which the migration is recorded in ApplicationMetaData.
   */
  static final String REFACTORING = "RefactoringIntroduceGithubServer";

  /**
   * Owner and repository are parameters so GitHub processors can target both acme/widgets and
   * octo/demo.
   */
  static String gh(String owner, String repo) {
    return "{\"$type\":\"GitHubChangesProcessor\",\"server\":{\"id\":\"" + server("GithubServer").toIdString()
        + "\"},\"oauthToken\":\"gh-token\",\"repositoryOwner\":\"" + owner + "\",\"repository\":\"" + repo
        + "\",\"branchSpecification\":\"+:refs/heads/(*)\"}";
  }

  static String gl() {
    return "{\"$type\":\"GitLabChangesProcessor\",\"server\":{\"id\":\"" + server("GitLabServer").toIdString()
        + "\"},\"token\":\"gl-token\",\"repository\":\"demo\",\"repositoryId\":\"2001\"}";
  }

  static String bb() {
    return "{\"$type\":\"BitBucketChangesProcessor\",\"server\":{\"id\":\"" + server("BitBucketServer").toIdString()
        + "\"},\"login\":\"bb-user\",\"password\":\"bb-pass\",\"repository\":\"Demo Repo\"}";
  }

  /**
   * The configuration entity whose baseUrl property the base-URL tests change.
   */
  static Entity config() {
    return (Entity) ServiceLocator.getBean("notificationsConfig");
  }

  /**
   * GitHub nests the hook URL under config.url; the other services keep it at top-level url.
   */
  static String hookUrl(Map<String, Object> hook) {
    return (String) (hook.containsKey("config") ? ((Map<?, ?>) hook.get("config")).get("url") : hook.get("url"));
  }

  /**
   * Written straight into the store, so no constructor runs and there is no server link or enabled
   * flag. The migration test passes an Integer hookId and expects a Long 7L afterwards.
   */
  static Entity legacyRepo(Object hookId, String branch, Boolean isHookActive, Entity apiKey) {
    Entity repo = MemoryStore.newEntity("GithubRepo");
    repo.setProperty("hookId", (Comparable) hookId);
    repo.setProperty("branch", branch);
    repo.setProperty("isHookActive", isHookActive);
    repo.setLink("apiKey", apiKey);
    return repo;
  }

  static Entity apiKey(String key) {
    Entity e = MemoryStore.newEntity("ApiKey");
    e.setProperty("key", key);
    return e;
  }

  /** Each test leaves no processors and the host's own base URL; hooks are deleted only for those added over REST. */
  @AfterEach
  void cleanUp() {
    // Iterates over a copy, since entities are deleted inside the loop. Processors with a project
    // go through EntityOperations.remove, whose removal deletes their hooks, and a failure there
    // is ignored. cp.delete then clears every processor from the store, including ones created
    // directly without a project.
    for (Entity cp : new ArrayList<>(MemoryStore.getAll("GithubCloneChangesProcessor"))) {
      try {
        if (cp.getLink("project") != null) {
          EntityOperations.remove(cp);
        }
      } catch (RuntimeException e) {
        // a processor whose hook cannot be deleted
      }
      cp.delete();
    }
    // Tests that change baseUrl get the host's own URL back, so later hook URLs start with
    // host.getUrl().
    if (!host.getUrl().equals(config().getProperty("baseUrl"))) {
      config().setProperty("baseUrl", host.getUrl());
    }
  }

  @Test
  void baseUrlChangeRecreatesEveryEnabledHook() throws Exception {
    // The token is changed after the hook was created, so deleting that old hook fails during
    // recreation.
    Entity broken = addProcessor(gh("acme", "widgets"));
    broken.setProperty("oauthToken", "wrong-token"); // its hook can no longer be deleted
    Entity github = addProcessor(gh("octo", "demo"));
    addProcessor(gl());
    // Disabled only after its hook exists, so the hook is still there with the old URL.
    Entity disabled = addProcessor(bb());
    disabled.setProperty("enabled", false);
    List<LogRecord> logged = new ArrayList<>();
    // Records the log entries of ChangesProcessorImpl while baseUrl changes, so the failure for
    // the broken processor can be checked.
    Logger log = Logger.getLogger("jetbrains.youtrack.integration.vcs.ChangesProcessorImpl");
    Handler handler = new Handler() {
      public void publish(LogRecord r) {
        logged.add(r);
      }

      public void flush() {
      }

      public void close() {
      }
    };
    log.addHandler(handler);
    log.setUseParentHandlers(false); // the expected failure's stack trace stays out of the output
    try {
      // The assertions that follow rely on the listener having recreated the hooks within this
      // call.
      config().setProperty("baseUrl", host.getUrl() + "yt/");
    } finally {
      log.removeHandler(handler);
      log.setUseParentHandlers(true);
    }
    // old is the receiver prefix before the change, landing the one under the new yt/ base URL.
    String old = host.getUrl() + "rest/vcsHooksReceiver/";
    String landing = host.getUrl() + "yt/rest/vcsHooksReceiver/";
    List<Map<String, Object>> ghHooks = hosting.hooks("github", "octo", "demo");
    assertEquals(1, ghHooks.size());
    assertTrue(hookUrl(ghHooks.get(0)).startsWith(landing + "github?apiKey="), hookUrl(ghHooks.get(0)));
    // The GitHub processor's hookId now holds the id of the recreated hook.
    assertEquals(((Number) ghHooks.get(0).get("id")).longValue(), github.getProperty("hookId"));
    List<Map<String, Object>> glHooks = hosting.hooks("gitlab", "gl-user", "demo");
    assertEquals(1, glHooks.size());
    assertTrue(hookUrl(glHooks.get(0)).startsWith(landing + "gitlab?apiKey="), hookUrl(glHooks.get(0)));
    // the disabled processor keeps its hook; the failing one is logged and keeps its old hook
    assertTrue(hookUrl(hosting.hooks("bitbucket", "bb-user", "Demo Repo").get(0)).startsWith(old + "bitbucket?"));
    // The broken processor keeps its hook with the old URL.
    assertTrue(hookUrl(hosting.hooks("github", "acme", "widgets").get(0)).startsWith(old + "github?"));
    // The failure is logged with the broken processor's id, the update message and the thrown
    // exception.
    assertTrue(logged.stream().anyMatch(r -> r.getMessage().contains(broken.toIdString())
        && r.getMessage().contains("Exception when updating hook url") && r.getThrown() != null), logged.toString());
  }

  @Test
  void serversGetChangeFromTheFirstProcessorThatHasIt() throws Exception {
    // The commits on the hosting side are expected to resolve to user dev.
    Entity dev = find("User", "login", "dev");
    // GitHub: the first processor's repository lacks the commit, the second has it
    Map<String, List<Entity>> processors = Map.of("GithubServer", List.of(addProcessor(gh("acme", "widgets")), addProcessor(gh("octo", "demo"))),
        "GitLabServer", List.of(addProcessor(gl())), "BitBucketServer",
        // a Bitbucket repository whose display name differs from its slug
        List.of(addProcessor(bb().replace("\"Demo Repo\"", "\"Demo Repository\",\"handle\":\"demo-repo\""))));
    Map<String, String> shas = Map.of("GithubServer", "a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0",
        "GitLabServer", "e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4", "BitBucketServer", "f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5");
    // getChange receives each server's processor list. For GitHub the acme/widgets repository
    // lacks the commit, so the second processor supplies it. For Bitbucket the repository is found
    // by its handle demo-repo, though its name is Demo Repository.
    for (String type : shas.keySet()) {
      Entity server = server(type);
      VcsServerImpl impl = (VcsServerImpl) DnqUtils.getPersistentClassInstance(server, "VcsServer");
      CommonChangeDTO change = impl.getChange(processors.get(type), shas.get(type), server);
      assertEquals(shas.get(type), change.version, type);
      assertTrue(change.comment.startsWith("DEMO-1 "), type);
      assertSame(dev, change.user, type);
      assertNull(change.noUserReason, type);
      // A version that no repository has yields null.
      assertNull(impl.getChange(processors.get(type), "0123456789abcdef", server), type);
    }
  }

  @Test
  void groupMergeAndDeleteMoveCommitters() {
    // qa is linked from a GithubRepo and a GitLab processor, and ops from a Bitbucket processor,
    // so merge and delete are both checked across processor types.
    Entity qa = MemoryStore.newEntity("UserGroup");
    qa.setProperty("name", "qa");
    Entity ops = MemoryStore.newEntity("UserGroup");
    ops.setProperty("name", "ops");
    Entity developers = find("UserGroup", "name", "developers");
    Entity github = MemoryStore.newEntity("GithubRepo");
    Entity gitlab = MemoryStore.newEntity("GitLabChangesProcessor");
    Entity bitbucket = MemoryStore.newEntity("BitBucketChangesProcessor");
    github.setLink("committers", qa);
    gitlab.setLink("committers", qa);
    bitbucket.setLink("committers", ops);
    UserGroupMergeHandler handler = ServiceLocator.getBeansOfType(UserGroupMergeHandler.class).iterator().next();
    assertTrue(handler.hasUsages(qa));
    // Merging qa into developers relinks every processor that used qa and leaves the ops link
    // alone.
    handler.groupMerged(qa, developers);
    assertSame(developers, github.getLink("committers"));
    assertSame(developers, gitlab.getLink("committers"));
    assertSame(ops, bitbucket.getLink("committers"));
    assertFalse(handler.hasUsages(qa));
    // Deleting ops moves its processors to developers, which is then the only group in use.
    handler.groupDeleted(ops, developers);
    assertSame(developers, bitbucket.getLink("committers"));
    assertFalse(handler.hasUsages(ops));
    assertTrue(handler.hasUsages(developers));
  }

  @Test
  void migrationRunsOnceAtStart() {
    Entity metaData = MemoryStore.getAll("ApplicationMetaData").get(0);
    ApplicationMetaDataImpl impl = (ApplicationMetaDataImpl) (Object) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData");
    assertTrue(impl.isApplied(REFACTORING));
    // Clearing appliedRefactorings marks the migration as not applied, so applyRefactorings runs
    // it again.
    metaData.setProperty("appliedRefactorings", null);
    Entity used = apiKey("used");
    Entity unused = apiKey("unused");
    Entity repo = legacyRepo(7, "", true, used);
    List<String> types = List.of("GithubServer", "GitLabServer", "BitBucketServer");
    // Each server type is expected to gain exactly one server from the migration.
    List<Integer> servers = types.stream().map(t -> MemoryStore.getAll(t).size() + 1).toList();
    host.applyRefactorings();
    assertEquals(servers, types.stream().map(t -> MemoryStore.getAll(t).size()).toList());
    // The hookId is kept as a Long, the empty branch becomes +:refs/heads/(*), and isHookActive
    // true becomes enabled true.
    assertEquals(7L, repo.getProperty("hookId"));
    assertEquals("+:refs/heads/(*)", repo.getProperty("branch"));
    assertEquals(true, repo.getProperty("enabled"));
    List<Entity> github = MemoryStore.getAll("GithubServer");
    // The legacy repository is linked to the newest GithubServer, the one the migration created.
    assertSame(github.get(github.size() - 1), repo.getLink("server"));
    // An ApiKey no repository links to is deleted; a linked one is kept.
    assertNull(MemoryStore.getEntity(unused.toIdString()));
    assertSame(used, MemoryStore.getEntity(used.toIdString()));
    assertTrue(impl.isApplied(REFACTORING));
    // A second run changes nothing, since the migration is recorded as applied.
    host.applyRefactorings();
    assertEquals(servers, types.stream().map(t -> MemoryStore.getAll(t).size()).toList());
    assertEquals("+:refs/heads/(*)", repo.getProperty("branch"));
  }

  @Test
  void migrationWrapsTheOldBranchAndTakesEnabledFromTheHookFlag() {
    // A named branch is wrapped as +:refs/heads/(master) and a null one becomes +:refs/heads/(*);
    // isHookActive false or null both give enabled false.
    Entity named = legacyRepo(1, "master", false, null);
    Entity absent = legacyRepo(2, null, null, null);
    Entity metaData = MemoryStore.getAll("ApplicationMetaData").get(0);
    // Applies the refactoring directly, whether or not it is recorded as applied.
    ServiceLocator.getBeansOfType(Refactoring.class).stream().filter(r -> r.getName().equals(REFACTORING)).findFirst().get().apply(metaData);
    assertEquals("+:refs/heads/(master)", named.getProperty("branch"));
    assertEquals("+:refs/heads/(*)", absent.getProperty("branch"));
    assertEquals(false, named.getProperty("enabled"));
    assertEquals(false, absent.getProperty("enabled"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void marshallersRoundTripTheLegacySettings() {
    IntegrationMarshaller<Entity> processors = (IntegrationMarshaller<Entity>) ServiceLocator.getBean("ghCloneProcessorMarshaller");
    IntegrationMarshaller<Entity> servers = (IntegrationMarshaller<Entity>) ServiceLocator.getBean("githubCloneServerMarshaller");
    // The branch value holds two specification lines separated by a real newline.
    Map<String, String> params = Map.of("login", "gl-user", "repoOwnerName", "gl-group", "repoName", "tools",
        "branch", "+:refs/heads/(*)\n-:refs/heads/(wip)");
    // A GitLab processor also reports its handle, so the returned map is the given params plus
    // handle.
    Entity gitlab = MemoryStore.newEntity("GitLabChangesProcessor");
    gitlab.setProperty("handle", "gl-group/tools");
    processors.setAdditionalParams(gitlab, params);
    Map<String, String> expected = new HashMap<>(params);
    expected.put("handle", "gl-group/tools");
    assertEquals(expected, processors.getAdditionalParams(gitlab));
    Entity github = MemoryStore.newEntity("GithubRepo");
    // A GithubRepo returns exactly the params it was given.
    processors.setAdditionalParams(github, params);
    assertEquals(params, processors.getAdditionalParams(github));
    // The server marshaller has no additional params for a GitHub server and returns null.
    assertNull(servers.getAdditionalParams(server("GithubServer")));
  }

  @Test
  @SuppressWarnings("unchecked")
  void marshallerRefusesABranchSpecNamingItsBadLines() {
    IntegrationMarshaller<Entity> marshaller = (IntegrationMarshaller<Entity>) ServiceLocator.getBean("ghCloneProcessorMarshaller");
    Entity cp = MemoryStore.newEntity("GithubRepo");
    Map<String, String> params = new HashMap<>(Map.of("login", "octo", "repoOwnerName", "octo", "repoName", "demo"));
    params.put("branch", "+:refs/heads/(*)\n+:refs/(a*)*\n\n-:refs/heads/(x");
    BadRequestException e = assertThrows(BadRequestException.class, () -> marshaller.setAdditionalParams(cp, params));
    List<Integer> lines = new ArrayList<>();
    // Every number in the message is taken as a line number, so the message must name no other
    // numbers.
    Matcher m = Pattern.compile("\\d+").matcher(e.getMessage());
    while (m.find()) {
      lines.add(Integer.valueOf(m.group()));
    }
    assertEquals(List.of(2, 4), lines, e.getMessage());
    // An empty specification is not checked and is accepted.
    params.put("branch", "");
    marshaller.setAdditionalParams(cp, params); // an empty spec is not checked
    // A line without a +: or -: prefix and a blank line are accepted as well.
    params.put("branch", "refs/heads/master\n\n-:refs/heads/(*)");
    marshaller.setAdditionalParams(cp, params);
  }
}
