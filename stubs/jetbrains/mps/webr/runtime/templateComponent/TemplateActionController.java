// Stand-in for the host's webr TemplateActionController: a page action; it creates the page's component tree.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  private Map<String, Object> actionParameters = new HashMap<String, Object>();

  public TemplateActionController(String name, String windowId, ActionFactory actionFactory, boolean transactional) {
  }

  public void setIdParameter(IdParameter idParameter) {
  }

  public Map<String, Object> getActionParameters() {
    return actionParameters;
  }

  // The page handler sets the request's query parameters here.
  public void setActionParameters(Map<String, Object> actionParameters) {
    this.actionParameters = actionParameters;
  }

  protected String[] getActionParameterNames() {
    return new String[0];
  }

  public boolean allowAnonymous() {
    return false;
  }

  public abstract TemplateComponent createTemplateComponent(TBuilderContext context);
}
