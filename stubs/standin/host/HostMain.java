// Stand-in for the host's start: loads the plug-in's descriptor over the host's beans, fills the store from a
// host data file, runs refactorings and AppLifecycleListeners, and serves /rest, /api and the pages on localhost.
package standin.host;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.Path;
import javax.ws.rs.ext.ExceptionMapper;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugin.ProjectPluginResources;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.user.XdApiKey;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.ssl.SSLContextFactory;
import jetbrains.youtrack.gaprest.GapJsonProvider;
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketChangeProcessor;
import jetbrains.youtrack.integration.github.rest.persistence.XdBitBucketServer;
import jetbrains.youtrack.integration.github.rest.persistence.XdGitHubServer;
import jetbrains.youtrack.integration.github.rest.persistence.XdGitLabChangesProcessor;
import jetbrains.youtrack.integration.github.rest.persistence.XdGitLabServer;
import jetbrains.youtrack.integration.github.rest.persistence.XdGithubChangesProcessor;
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingChangeProcessor;
import jetbrains.youtrack.integration.github.rest.persistence.XdVcsHostingServer;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.persistent.XdUserGroup;
import kotlinx.dnq.XdModel;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import webr.framework.controller.CentralManager;

public class HostMain {
  public static final String DESCRIPTOR = "classpath:META-INF/youtrack-plugin.xml";
  // quiet Jersey's warning that resource instances are no providers
  private static final Logger JERSEY_PROVIDERS = Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");
  private static final List<String> PREDEFINED = List.of("https://github.com", "https://gitlab.com", "https://bitbucket.org");

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final GenericXmlApplicationContext plugin = new GenericXmlApplicationContext();
  private final String url;

  private HostMain(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    url = "http://localhost:" + server.getAddress().getPort() + "/";
  }

  /** Starts the host on localhost (port 0: any); hostingUrl (or null) replaces the predefined servers' url. */
  public static HostMain start(int port, java.nio.file.Path hostData, String hostingUrl) throws IOException {
    JERSEY_PROVIDERS.setLevel(Level.SEVERE);
    HostMain host = new HostMain(port);
    MemoryStore.clear();
    new IssueImpl().run();
    new ApplicationMetaDataImpl().run();
    new NoUserReasonImpl().run();
    XdModel.INSTANCE.registerNodes(XdVcsHostingChangeProcessor.Companion, XdGithubChangesProcessor.Companion,
        XdGitLabChangesProcessor.Companion, XdBitBucketChangeProcessor.Companion, XdVcsHostingServer.Companion,
        XdGitHubServer.Companion, XdGitLabServer.Companion, XdBitBucketServer.Companion, XdUserGroup.Companion, XdApiKey.Companion);
    Entity notificationsConfig = HostData.load(hostData, host.url);
    MemoryStore.newEntity("ApplicationMetaData");

    GenericApplicationContext hostBeans = new GenericApplicationContext();
    hostBeans.registerBean("localizer", Localizer.class);
    hostBeans.registerBean("sslContextFactory", SSLContextFactory.class);
    hostBeans.registerBean("centralManager", CentralManager.class);
    hostBeans.getBeanFactory().registerSingleton("notificationsConfig", notificationsConfig);
    hostBeans.registerBean("typeConvertManager", TypeConvertManager.class);
    hostBeans.registerBean("statService", StatisticsService.class);
    hostBeans.registerBean("currentUser", CurrentUserProvider.class);
    hostBeans.refresh();
    ServiceLocator.setContext(hostBeans);
    host.plugin.setParent(hostBeans);
    host.plugin.load(DESCRIPTOR);
    host.plugin.refresh();
    ServiceLocator.setContext(host.plugin);

    host.applyRefactorings();
    if (hostingUrl != null && !hostingUrl.isEmpty()) {
      for (String type : List.of("GithubServer", "GitLabServer", "BitBucketServer")) {
        for (Entity s : MemoryStore.getAll(type)) {
          if (PREDEFINED.contains(s.getProperty("url"))) {
            s.setProperty("url", hostingUrl.replaceAll("/+$", ""));
          }
        }
      }
    }
    for (AppLifecycleListener listener : host.plugin.getBeansOfType(AppLifecycleListener.class).values()) {
      listener.start();
    }

    ResourceConfig rest = new ResourceConfig().register(SignIn.class).property(ServerProperties.WADL_FEATURE_DISABLE, true);
    ResourceConfig api = new ResourceConfig(rest).register(GapJsonProvider.class).register(ProjectPluginResources.class);
    for (Object bean : host.plugin.getBeansOfType(Object.class).values()) {
      if (bean instanceof Resource) {
        rest.register(bean);
      } else if (bean instanceof ExceptionMapper || bean.getClass().isAnnotationPresent(Path.class)) {
        api.register(bean);
      }
    }
    host.server.createContext("/rest", new JerseyHandler(rest));
    host.server.createContext("/api", new JerseyHandler(api));
    host.server.createContext("/", new Pages(host.plugin));
    host.server.setExecutor(host.executor);
    host.server.start();
    return host;
  }

  /** Applies each Refactoring bean that the ApplicationMetaData entity does not record as applied (done at start). */
  public void applyRefactorings() {
    Entity metaData = MemoryStore.getAll("ApplicationMetaData").get(0);
    for (Refactoring refactoring : plugin.getBeansOfType(Refactoring.class).values()) {
      if (!((ApplicationMetaDataImpl) (Object) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).isApplied(refactoring.getName())) {
        refactoring.apply(metaData);
      }
    }
  }

  public String getUrl() {
    return url;
  }

  public void stop() {
    for (AppLifecycleListener listener : plugin.getBeansOfType(AppLifecycleListener.class).values()) {
      listener.stop();
    }
    server.stop(0);
    executor.shutdownNow();
    plugin.close();
    ((GenericApplicationContext) plugin.getParent()).close();
  }

  /** Arguments: [hostData.json] [port (8080)] [hostingUrl (else -Dhosting.url)]. */
  public static void main(String[] args) throws IOException {
    HostMain host = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 0 ? java.nio.file.Path.of(args[0]) : null,
        args.length > 2 ? args[2] : System.getProperty("hosting.url"));
    System.out.println("Host stand-in serving at " + host.getUrl());
  }
}
