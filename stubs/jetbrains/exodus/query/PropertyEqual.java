// Stand-in for Xodus' PropertyEqual: the entity's property equals the value.
package jetbrains.exodus.query;

import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends NodeBase {
  private final String name;
  private final Comparable value;

  public PropertyEqual(String name, Comparable value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity e) {
    return Objects.equals(e.getProperty(name), value);
  }
}
