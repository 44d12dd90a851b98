// Stand-in for the host's webr LayoutComponent: a page frame that renders its nested template component inside.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  public LayoutComponent(TemplateActionController templateActionController, TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parent, name, templateParameters);
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }
}
