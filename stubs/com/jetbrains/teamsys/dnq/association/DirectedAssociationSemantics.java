// Stand-in for DNQ's DirectedAssociationSemantics: writes a single link (null clears it).
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity e, String link, Entity target) {
    e.setLink(link, target);
  }
}
