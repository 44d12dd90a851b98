// Stand-in for the host's webr RootTemplateController: the controller bean of a page, named by its template.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController implements ActionFactory {
  private final String templateName;

  public RootTemplateController(String templateName) {
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }
}
