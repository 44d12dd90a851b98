/*
 * Creates CommonHintContent components, either with the default name and no parent, or attached to
 * a given parent with a name and parameter map.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommonHintContent_HtmlTemplateFactory implements ITemplateFactory {

  public CommonHintContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommonHintContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommonHintContent_HtmlTemplateComponent(parent, name, params);
  }
}
