// Stand-in for the host's CurrentUserProvider (bean "currentUser"): the signed-in User of the current thread.
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;

public class CurrentUserProvider {
  private static final ThreadLocal<Entity> CURRENT = new ThreadLocal<Entity>();

  public Entity get() {
    return CURRENT.get();
  }

  public void set(Entity user) {
    CURRENT.set(user);
  }
}
