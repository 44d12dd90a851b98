// Stand-in for the host's webr TemplateComponent: a page part that renders itself as HTML text into a TBuilderContext.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  protected TemplateActionController templateActionController;
  private final TemplateComponent parent;
  private final String templateName;
  private String refName;
  private Map<String, Object> templateParameters;

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController;
    this.parent = parent;
    this.templateName = name;
    this.templateParameters = templateParameters;
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String name) {
    this(templateActionController, parent, name, null);
  }

  public static Map<String, Object> newParamsMap() {
    return new HashMap<String, Object>();
  }

  // Renders c: c is the current component while its template runs.
  public static void buildTemplateComponent(TemplateComponent c, TBuilderContext tBuilderContext) {
    if (c.templateParameters == null) {
      c.templateParameters = c.initTemplateParameters();
    }
    tBuilderContext.pushCurrentTemplateComponent(c);
    c.renderTemplate(c.templateParameters, tBuilderContext);
    tBuilderContext.popCurrentTemplateComponent();
  }

  public static void buildComponentTree(TemplateComponent c, TBuilderContext tBuilderContext) {
    tBuilderContext.pushCurrentTemplateComponent(c);
    c.doBuildComponentTree(c.templateParameters, tBuilderContext);
    tBuilderContext.popCurrentTemplateComponent();
  }

  // Takes the parameters (from the action for a root template), runs onEnter, fills the layout's parameters.
  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext tBuilderContext) {
    templateParameters = initTemplateParameters();
    onEnter();
    fillLayoutParameters(layoutParameters, tBuilderContext);
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext tBuilderContext) {
  }

  protected Map<String, Object> initTemplateParameters() {
    return templateParameters != null ? templateParameters : newParamsMap();
  }

  protected void onEnter() {
  }

  protected abstract void renderTemplate(Map<String, Object> templateParameters, TBuilderContext tBuilderContext);

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext tBuilderContext) {
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  // No component tree is kept between requests, so children need no record.
  public void addChildTemplateComponent(String name, TemplateComponent child) {
  }

  // Dotted path of ref names from the outermost component down to the named element.
  public String getRefPath(String name) {
    String path = refName == null ? name : refName + "." + name;
    return parent == null ? path : parent.getRefPath(path);
  }

  public String getFullLabeledInputName(String name) {
    return getRefPath(name);
  }
}
