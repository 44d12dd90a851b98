// Stand-in for the host's Error layout: an HTML error page frame (layout parameters title, rootClass) around its nested template.
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Error_LayoutComponent extends LayoutComponent {
  public Error_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, null, "Error", templateParameters);
  }

  // The title is already HTML (its parts are escaped by whoever fills it).
  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext tBuilderContext) {
    tBuilderContext.append("<!DOCTYPE html>");
    tBuilderContext.appendNewLine();
    tBuilderContext.append("<html><head><meta charset=\"UTF-8\"><title>" + parameters.getOrDefault("title", "") + "</title></head>");
    tBuilderContext.appendNewLine();
    tBuilderContext.append("<body class=\"" + HtmlStringUtil.html((String) parameters.get("rootClass")) + "\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    TemplateComponent.buildTemplateComponent(getNestedTemplateComponent(), tBuilderContext);
    tBuilderContext.decreaseIndent();
    tBuilderContext.append("</body></html>");
    tBuilderContext.appendNewLine();
  }
}
