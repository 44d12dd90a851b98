// Stand-in for the host's webr HtmlStringUtil: escapes text for HTML.
package webr.framework.function;

public class HtmlStringUtil {
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
