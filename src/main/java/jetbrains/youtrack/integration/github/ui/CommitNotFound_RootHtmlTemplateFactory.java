/*
 * Creates CommitNotFound page components, either with the default name and no parent, or attached
 * to a given parent with a name and parameter map.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommitNotFound_RootHtmlTemplateFactory implements ITemplateFactory {

  public CommitNotFound_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommitNotFound_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommitNotFound_RootHtmlTemplateComponent(parent, name, params);
  }
}
