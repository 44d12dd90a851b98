// Stand-in for Xodus' LinkEqual: the entity links to target (null: has no such link).
package jetbrains.exodus.query;

import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends NodeBase {
  private final String link;
  private final Entity target;

  public LinkEqual(String link, Entity target) {
    this.link = link;
    this.target = target;
  }

  public boolean matches(Entity e) {
    List<Entity> targets = e.getLinks(link);
    return target == null ? targets.isEmpty() : targets.contains(target);
  }
}
