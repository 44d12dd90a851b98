// Stand-in for the host's sign-in: the login of HTTP Basic auth (no password check) becomes the current user.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SignIn implements ContainerRequestFilter {
  @Override
  public void filter(ContainerRequestContext request) {
    signIn(request.getHeaderString("Authorization"));
  }

  /** Sets the current user of this thread from an Authorization header (null header: no user). */
  public static Entity signIn(String authorization) {
    Entity user = null;
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      login = login.contains(":") ? login.substring(0, login.indexOf(':')) : login;
      for (Entity u : MemoryStore.getAll("User")) {
        if (login.equals(u.getProperty("login"))) {
          user = u;
        }
      }
    }
    ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).set(user);
    return user;
  }
}
