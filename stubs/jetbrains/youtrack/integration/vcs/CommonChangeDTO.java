// Stand-in for the host's VCS change DTO (jetbrains.youtrack.integration.vcs.CommonChangeDTO).
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class CommonChangeDTO {
  public String id;
  public String version;
  public String comment;
  public String branch;
  public long date;
  public int files;
  public Entity issue;
  public Entity user;
  public String userName;
  public Entity noUserReason;
  public Iterable<Entity> processors;

  public CommonChangeDTO(Entity issue, Entity processor, Entity user, Entity noUserReason, String userName) {
    this.issue = issue;
    this.user = user;
    this.noUserReason = noUserReason;
    this.userName = userName;
    List<Entity> list = new ArrayList<Entity>();
    if (processor != null) {
      list.add(processor);
    }
    this.processors = list;
  }

  public CommonChangeDTO(Entity change) {
    this.version = (String) PrimitiveAssociationSemantics.get(change, "version", String.class, null);
    this.id = version;
    this.comment = (String) PrimitiveAssociationSemantics.get(change, "comment", String.class, null);
    this.branch = (String) PrimitiveAssociationSemantics.get(change, "branch", String.class, null);
    this.date = (Long) PrimitiveAssociationSemantics.get(change, "date", Long.class, null);
    this.files = (Integer) PrimitiveAssociationSemantics.get(change, "files", Integer.class, null);
    this.userName = (String) PrimitiveAssociationSemantics.get(change, "userName", String.class, null);
    this.user = AssociationSemantics.getToOne(change, "user");
    this.noUserReason = AssociationSemantics.getToOne(change, "noUserReason");
    this.processors = change.getLinks("processors");
  }
}
