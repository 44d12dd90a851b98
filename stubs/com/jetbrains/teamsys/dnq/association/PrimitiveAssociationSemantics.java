// Stand-in for DNQ's PrimitiveAssociationSemantics: zero values for absent primitives, numbers coerced to the class.
package com.jetbrains.teamsys.dnq.association;

import java.util.Map;
import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  private static final Map<Class<?>, Object> ZEROS = Map.of(Long.class, 0L, Integer.class, 0, Boolean.class, false);

  // nullValue is only for a null entity; an absent property gives null or the primitive's zero
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity e, String name, Class<? extends T> type, T nullValue) {
    if (e == null) {
      return nullValue;
    }
    Object value = e.getProperty(name);
    return (T) coerce(value != null ? value : ZEROS.get(type), type);
  }

  public static Comparable set(Entity e, String name, Comparable value, Class<?> type) {
    Comparable stored = (Comparable) coerce(value, type);
    e.setProperty(name, stored);
    return stored;
  }

  private static Object coerce(Object value, Class<?> type) {
    if (!(value instanceof Number) || type == null || type.isInstance(value)) {
      return value;
    }
    Number n = (Number) value;
    return type == Long.class ? (Object) n.longValue() : type == Integer.class ? (Object) n.intValue() : value;
  }
}
