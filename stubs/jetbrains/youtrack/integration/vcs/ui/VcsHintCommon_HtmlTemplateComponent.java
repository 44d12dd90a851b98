// Stand-in for the host's common VCS change hint template (jetbrains.youtrack.integration.vcs.ui.VcsHintCommon): author, date, branch, version.
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.time.Instant;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VcsHintCommon_HtmlTemplateComponent extends TemplateComponent {
  public VcsHintCommon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public VcsHintCommon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public VcsHintCommon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsHintCommon", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext tBuilderContext) {
    CommonChangeDTO change = (CommonChangeDTO) templateParameters.get("change");
    String author = change.user != null ? (String) PrimitiveAssociationSemantics.get(change.user, "login", String.class, null) : change.userName;
    tBuilderContext.append("<div class=\"vcsHint\"><span class=\"author\">" + HtmlStringUtil.html(author) + "</span> ");
    tBuilderContext.append("<span class=\"date\">" + Instant.ofEpochMilli(change.date) + "</span> ");
    tBuilderContext.append("<span class=\"branch\">" + HtmlStringUtil.html(change.branch) + "</span> ");
    tBuilderContext.append("<span class=\"version\">" + HtmlStringUtil.html(change.version) + "</span></div>");
  }
}
