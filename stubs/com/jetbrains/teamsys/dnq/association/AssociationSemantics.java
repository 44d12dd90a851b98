// Stand-in for DNQ's AssociationSemantics: reads a single link.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity e, String link) {
    return e == null ? null : e.getLink(link);
  }
}
