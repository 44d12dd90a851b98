// Stand-in for the host's pages: the CommitNotFound page (in the Error layout) and an issue page with its text and changes.
package standin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.WikiIssueLinkProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.ui.CommitNotFound_RootHtmlTemplateController;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.ui.ChangeRenderer;
import org.springframework.context.ApplicationContext;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Pages implements HttpHandler {
  private static final Pattern HASH = Pattern.compile("\\b[0-9a-fA-F]{7,40}\\b");
  private final ApplicationContext context;

  public Pages(ApplicationContext context) {
    this.context = context;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String page;
    try {
      SignIn.signIn(exchange.getRequestHeaders().getFirst("Authorization"));
      String path = exchange.getRequestURI().getPath();
      Entity issue = path.startsWith("/issue/") ? IssueImpl.fromId(path.substring(7)) : null;
      if (path.equals("/CommitNotFound")) {
        page = commitNotFound(query(exchange.getRequestURI().getRawQuery()));
      } else if (issue != null) {
        page = issuePage(issue);
      } else {
        status = 404;
        page = "Not found";
      }
    } catch (RuntimeException e) {
      status = 500;
      page = esc(e);
      e.printStackTrace();
    }
    byte[] body = page.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private String commitNotFound(Map<String, Object> parameters) {
    TemplateActionController action = (TemplateActionController) context.getBean(CommitNotFound_RootHtmlTemplateController.class).createAction(null, null);
    action.setActionParameters(parameters);
    TBuilderContext ctx = new TBuilderContext();
    TemplateComponent.buildTemplateComponent(action.createTemplateComponent(ctx), ctx);
    return ctx.getResult();
  }

  private String issuePage(Entity issue) {
    StringBuilder page = new StringBuilder("<html><body>\n<h1>").append(esc(((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    page.append(" ").append(text(issue, (String) issue.getProperty("summary"))).append("</h1>\n<div class=\"description\">");
    page.append(text(issue, (String) issue.getProperty("description"))).append("</div>\n");
    for (Entity change : MemoryStore.getAll("VcsChange")) {
      if (!change.getLinks("issues").contains(issue)) {
        continue;
      }
      Entity processor = QueryOperations.getFirst(change.getLinks("processors"));
      CommonChangeDTO dto = ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).toDto(change, processor);
      page.append("<div class=\"change\">").append(esc(change.getProperty("version"))).append(" ");
      page.append(esc(change.getProperty("comment"))).append("\n");
      for (ChangeRenderer renderer : context.getBeansOfType(ChangeRenderer.class).values()) {
        if (renderer.accepts(dto)) {
          Map<String, Object> params = TemplateComponent.newParamsMap();
          params.put("change", dto);
          TBuilderContext ctx = new TBuilderContext();
          TemplateComponent.buildTemplateComponent(((ITemplateFactory) context.getBean("CommonHintContent")).create(null, "CommonHintContent", params), ctx);
          page.append("<div class=\"hint\">").append(ctx.getResult()).append("</div>\n");
          break;
        }
      }
      page.append("</div>\n");
    }
    return page.append("</body></html>\n").toString();
  }

  /** The text, html-escaped, with each hash-like word given to the first WikiIssueLinkProvider that links it. */
  private String text(Entity issue, String text) {
    StringBuilder result = new StringBuilder();
    Matcher m = HASH.matcher(text == null ? "" : text);
    int at = 0;
    while (m.find()) {
      result.append(esc(text.substring(at, m.start())));
      String word = m.group();
      String link = esc(word);
      for (WikiIssueLinkProvider provider : context.getBeansOfType(WikiIssueLinkProvider.class).values()) {
        if (provider.canCreateLink(issue, word)) {
          link = provider.createLink(issue, word);
          break;
        }
      }
      result.append(link);
      at = m.end();
    }
    return result.append(esc(text == null ? "" : text.substring(at))).toString();
  }

  private static String esc(Object text) {
    return text == null ? "" : HtmlStringUtil.html(text.toString());
  }

  private static Map<String, Object> query(String query) {
    Map<String, Object> result = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return result;
  }
}
