// Stand-in for Xodus' LinksEqualDecorator: some target of the link has the linked type and matches the inner node.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;

public class LinksEqualDecorator extends NodeBase {
  private final String link;
  private final NodeBase inner;
  private final String linkedType;

  public LinksEqualDecorator(String link, NodeBase inner, String linkedType) {
    this.link = link;
    this.inner = inner;
    this.linkedType = linkedType;
  }

  public boolean matches(Entity e) {
    for (Entity target : e.getLinks(link)) {
      if (MemoryStore.isSubtype(target.getType(), linkedType) && inner.matches(target)) {
        return true;
      }
    }
    return false;
  }
}
