// Stand-in for the host's VCS change hint template for a change without a user (jetbrains.youtrack.integration.vcs.ui.VcsHintCommandNoUser).
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VcsHintCommandNoUser_HtmlTemplateComponent extends TemplateComponent {
  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsHintCommandNoUser", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext tBuilderContext) {
    CommonChangeDTO change = (CommonChangeDTO) templateParameters.get("change");
    if (change.user == null) {
      tBuilderContext.append("<div class=\"vcsHintNoUser\">No user was found for the author of this change" + (change.userName == null || change.userName.length() == 0 ? "" : " (" + HtmlStringUtil.html(change.userName) + ")") + ".</div>");
    }
  }
}
