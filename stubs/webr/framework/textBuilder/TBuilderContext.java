// Stand-in for the host's webr TBuilderContext: the HTML text of a page being rendered and the stack of current components.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TBuilderContext {
  private final StringBuilder result = new StringBuilder();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private int indent;

  public TBuilderContext() {
  }

  public String getResult() {
    return result.toString();
  }

  public void setCurrentTemplateName(String templateName) {
  }

  public void setCurrentLayoutName(String layoutName) {
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popCurrentTemplateComponent() {
    components.pop();
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  // A fresh render has no component tree from an earlier request.
  public TemplateComponent getOldChildTemplateComponent(String refName) {
    return null;
  }

  public String checkId(String attribute, Object[] values) {
    return String.valueOf(values[0]);
  }

  public void append(String text) {
    result.append(text);
  }

  public void appendNewLine() {
    result.append('\n');
  }

  public void appendIndent() {
    result.append("  ".repeat(indent));
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }
}
