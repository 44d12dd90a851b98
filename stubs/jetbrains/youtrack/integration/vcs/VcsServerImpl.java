// Stand-in for the host's VCS server base (jetbrains.youtrack.integration.vcs.VcsServerImpl).
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;

public abstract class VcsServerImpl extends BasePersistentClassImpl {
  public boolean isEnabled(Entity server) {
    return (Boolean) PrimitiveAssociationSemantics.get(server, "enabled", Boolean.class, null);
  }

  public abstract String getType(Entity server);

  public abstract Entity createRepo(Entity project, Entity server);

  public abstract CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity server);
}
