// Stand-in for the host's Localizer (bean "localizer"): messages of every classpath messages.properties, {0} arguments.
package jetbrains.mps.internationalization.runtime;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Properties;

import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  private final Properties messages = new Properties();

  public Localizer() {
    try {
      for (URL url : Collections.list(Localizer.class.getClassLoader().getResources("messages.properties"))) {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
          p.load(r);
        }
        p.forEach(messages::putIfAbsent);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Unknown key -> the key; MessageFormat only when there are arguments (so a plain message keeps its apostrophes).
  public String localizedMsg(String key, Object[] args) {
    String message = messages.getProperty(key, key);
    return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
  }

  public void localizedMsgForTemplateContent(String key, TBuilderContext tBuilderContext, Object[] args) {
    tBuilderContext.append(localizedMsg(key, args));
  }
}
