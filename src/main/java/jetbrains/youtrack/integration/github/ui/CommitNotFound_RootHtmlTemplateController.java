/*
 * Registers the "CommitNotFound" root page. createAction hands out an Action that accepts the
 * "issueId" and "sha" parameters and allows anonymous users. That Action builds an Error layout
 * with a CommitNotFound_RootHtmlTemplateComponent nested inside it and returns the layout as the
 * root of the tree.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class CommitNotFound_RootHtmlTemplateController extends RootTemplateController {

  public CommitNotFound_RootHtmlTemplateController() {
    super("CommitNotFound");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // Every call returns a new transactional Action with a null id parameter.
    return new Action(windowId, this, null, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("CommitNotFound", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These names are the keys that the component's initTemplateParameters reads back out of the
      // action parameters.
      return new String[]{"issueId", "sha"};
    }

    public boolean allowAnonymous() {
      return true;
    }

    public TemplateComponent createTemplateComponent(TBuilderContext context) {
      TemplateComponent templateComponent;
      String templateName = "CommitNotFound";
      // Upper-cases the first character of the name. "CommitNotFound" already starts upper-case,
      // so it stays the same.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      context.setCurrentTemplateName(templateName);
      Map<String, Object> rootParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout is created first so the page component can be created with it as parent and
      // then set as its nested component.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, rootParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      context.setCurrentLayoutName("Error");
      templateComponent = new CommitNotFound_RootHtmlTemplateComponent(this, layoutComponent, templateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(templateName);
      // The component is pushed as current while its parameters are filled, because template code
      // reads them through getCurrentTemplateComponent. It is popped again before the layout is
      // returned.
      context.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(rootParameters, context);
      context.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
