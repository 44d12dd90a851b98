// Stand-in for the host's WikiIssueLinkProvider: extension turning a word of an issue's text into an HTML link.
package jetbrains.charisma.wiki;

import jetbrains.exodus.entitystore.Entity;

public interface WikiIssueLinkProvider {
  boolean canCreateLink(Entity issue, String id);

  String createLink(Entity issue, String id);
}
