// Stand-in for the host's webr ITemplateFactory: the bean that makes a template component (bean id = template name).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters);
}
