// Stand-in for the host's webr HtmlComponentUtil: client-side re-rendering attributes, which the stand-in pages do not use.
package jetbrains.mps.webr.htmlComponent.runtime;

import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  public static void addTemplateParamAttributes(TBuilderContext tBuilderContext) {
  }
}
