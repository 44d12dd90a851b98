/*
 * Keeps GithubCloneChangesProcessor entities pointing at an existing committers group when user
 * groups are merged or deleted. Both merge and delete query each processor whose committers link
 * equals the old group and repoint it to the target or successor group. hasUsages reports whether
 * any processor still links the given group.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class GithubUserGroupMergeHandler implements UserGroupMergeHandler {

  public void groupMerged(final Entity from, final Entity to) {
    Sequence.fromIterable(QueryOperations.query(((String) null), "GithubCloneChangesProcessor", new LinkEqual("committers", from))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // committers is a to-one link, so the old group is replaced rather than added to.
        DirectedAssociationSemantics.setToOne(it, "committers", to);
      }
    });
  }

  public void groupDeleted(final Entity deleted, final Entity successor) {
    Sequence.fromIterable(QueryOperations.query(((String) null), "GithubCloneChangesProcessor", new LinkEqual("committers", deleted))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        DirectedAssociationSemantics.setToOne(it, "committers", successor);
      }
    });
  }

  public boolean hasUsages(final Entity group) {
    return !(QueryOperations.isEmpty(QueryOperations.query((String) null, "GithubCloneChangesProcessor", new LinkEqual("committers", group))));
  }

}
