// Stand-in for the host's webr UrlUtil: absolute URLs of pages and REST paths from notificationsConfig's baseUrl.
package webr.framework.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class UrlUtil {
  // <baseUrl><template>[/<id>]?<name>=<value>&...
  public static String getHtmlTemplateUri(String template, String id, QueryParameter[] parameters) {
    Uri uri = new Uri(baseUrl() + template + (id == null || id.isEmpty() ? "" : "/" + id));
    for (QueryParameter p : parameters) {
      uri.addQueryParameter(p.getName(), p.getValue());
    }
    return uri.toString();
  }

  // <baseUrl>rest/<path>
  public static Uri getRestPathUri(String path) {
    return new Uri(baseUrl() + "rest/" + path);
  }

  private static String baseUrl() {
    String url = (String) ((Entity) ServiceLocator.getBean("notificationsConfig")).getProperty("baseUrl");
    return url.endsWith("/") ? url : url + "/";
  }

  public static class Uri {
    private final StringBuilder text;

    Uri(String base) {
      text = new StringBuilder(base);
    }

    public Uri addQueryParameter(String name, String value) {
      text.append(text.indexOf("?") < 0 ? '?' : '&').append(name).append('=');
      text.append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
      return this;
    }

    public String toString() {
      return text.toString();
    }
  }
}
