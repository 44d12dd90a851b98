// Stand-in for the host's ServiceLocator: beans by name or type from the host's Spring context (set at start).
package jetbrains.springframework.configuration.runtime;

import java.util.Collection;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
  private static ApplicationContext context;

  public static void setContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static Object getBean(String name) {
    return context.getBean(name);
  }

  public static <T> Collection<T> getBeansOfType(Class<T> type) {
    return context.getBeansOfType(type).values();
  }
}
