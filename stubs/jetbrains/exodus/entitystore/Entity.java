// Stand-in for Xodus' Entity: a typed entity with properties and links, kept by MemoryStore.
package jetbrains.exodus.entitystore;

import java.util.List;

public interface Entity {
  String getType();
  String toIdString();
  Comparable getProperty(String name);
  /**
   * Here these return void; in Xodus, setProperty, setLink, addLink and deleteLink each return a
   * boolean.
   */
  void setProperty(String name, Comparable value);
  Entity getLink(String name);
  void setLink(String name, Entity target);
  List<Entity> getLinks(String name);
  void addLink(String name, Entity target);
  void deleteLink(String name, Entity target);
  boolean delete();
}
