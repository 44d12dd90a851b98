/*
 * Renders the error page shown when a commit cannot be found for an issue, using the Error layout.
 * initTemplateParameters takes the "issueId" and "sha" values from the action parameters when an
 * action controller is present. onEnter resolves the issue's project into the project field, and
 * renderTemplate reads that field, so onEnter has to run before rendering. The page always has a
 * heading, an explanation and a back link. When the project resolves, it also lists one link to
 * the commit for each clone-changes processor linked to that project.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommitNotFound_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The issue's project, set by onEnter. When it is null, renderTemplate leaves out the whole
   * repository list.
   */
  private Entity project;

  public CommitNotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    super(templateActionController, null, name, templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  /**
   * The no-parent constructors fall back to the fixed template name "CommitNotFound".
   */
  public CommitNotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommitNotFound", templateParameters);
  }

  public CommitNotFound_RootHtmlTemplateComponent() {
    super(null, null, "CommitNotFound");
  }

  /**
   * Fills the Error layout's map. "title" is a localized message whose argument is the
   * HTML-escaped application name. "rootClass" gives the page root the CSS classes "errorPage
   * error404".
   */
  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext tBuilderContext) {
    MapSequence.fromMap(layoutParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommitNotFound.{0}_|_Unsupported_Browser", new Object[]{tBuilderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    MapSequence.fromMap(layoutParameters).put("rootClass", "errorPage error404");
  }

  protected void onEnter() {
    // The "issueId" parameter must be a String. IssueImpl.fromId resolves it to an issue, and the
    // project is read through that issue's to-one "project" link.
    project = AssociationSemantics.<Entity>getToOne(IssueImpl.fromId((String) getTemplateParameters().get("issueId")), "project");
  }

  protected void renderTemplate(Map<String, Object> rootParameters, TBuilderContext tBuilderContext) {
    tBuilderContext.appendIndent();
    tBuilderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.No_VCS_commit_commit_found", tBuilderContext, new Object[0]);
    tBuilderContext.append("</h1>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<p class=\"error-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.We_failed_to_find_the_commit_in_any_of_the_repositories_associated_with_the_project", tBuilderContext, new Object[0]);
    tBuilderContext.append("</p>");
    tBuilderContext.appendNewLine();
    // The "try it yourself" text and repository links are emitted only when a project was found.
    // Otherwise the output goes straight from the explanation to the back link.
    if (!(EntityOperations.equals(project, null))) {
      tBuilderContext.appendIndent();
      tBuilderContext.append("<p class=\"error-text\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommitNotFound.Don_t_trust_YouTrack_Try_yourself", tBuilderContext, new Object[0]);
      tBuilderContext.append("</p>");
      tBuilderContext.appendNewLine();
      tBuilderContext.appendIndent();
      tBuilderContext.append("<div class=\"error-text\">");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      // Selects every GithubCloneChangesProcessor entity whose "project" link equals this project.
      // With zero matches the outer div is still written, just empty.
      for (Iterator iterator = QueryOperations.query(null, "GithubCloneChangesProcessor", new LinkEqual("project", project)).iterator(); iterator.hasNext(); ) {
        Entity repo = (Entity) iterator.next();
        tBuilderContext.appendIndent();
        tBuilderContext.append("<div>");
        tBuilderContext.appendNewLine();
        tBuilderContext.increaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("<a href=\"");
        // The href comes from the processor's getUrlString for the "sha" parameter and this
        // repository. It is HTML-escaped because it sits inside an attribute value.
        tBuilderContext.append(HtmlStringUtil.html(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).getUrlString((String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("sha"), repo)));
        tBuilderContext.append("\">");
        // The link text is the repository's full name from the same processor instance, also
        // escaped.
        tBuilderContext.append(HtmlStringUtil.html(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).getFullName(repo)));
        tBuilderContext.append("</a>");
        tBuilderContext.appendNewLine();
        tBuilderContext.decreaseIndent();
        tBuilderContext.appendIndent();
        tBuilderContext.append("</div>");
        tBuilderContext.appendNewLine();
      }
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</div>");
      tBuilderContext.appendNewLine();
    }
    tBuilderContext.appendIndent();
    tBuilderContext.append("<a");
    // The "cn" attribute carries this component's reference path for "back". The template
    // parameter attributes are added to the same tag right after it.
    tBuilderContext.append(" cn=\"");
    tBuilderContext.append(tBuilderContext.getCurrentTemplateComponent().getRefPath("back"));
    tBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tBuilderContext);
    tBuilderContext.append(" id=\"");
    // The id is derived from the labeled input name for "back" and passed through checkId before
    // escaping.
    tBuilderContext.append(HtmlStringUtil.html(tBuilderContext.checkId("id", new Object[]{tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    tBuilderContext.append("\"");
    tBuilderContext.append(" class=\"errorPage__back\"");
    tBuilderContext.append(" href=\"");
    // "javascript:void(0)" keeps the anchor from navigating on its own when clicked.
    tBuilderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    tBuilderContext.append("\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    // The localized "Back" label is escaped before it is written as the link text.
    tBuilderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</a>");
    tBuilderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
      MapSequence.fromMap(templateParameters).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(templateParameters).put("sha", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("sha"), String.class.getName()));
      return templateParameters;
    }
    return super.initTemplateParameters();
  }
}
