/*
 * Base persistence logic for a hosting server entity. The constructor records the server's URL and
 * enables it, and subclasses handle incoming payloads in process. resolveUser maps a commit
 * author's email to a User, together with the reason entity the caller should record when the
 * match is missing or doubtful.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

public abstract class GithubCloneServerImpl extends VcsServerImpl {
  public GithubCloneServerImpl() {
    super();
  }

  protected Entity _constructor(String url, String _entityType_) {
    final Entity result = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(result, "url", url, String.class);
    PrimitiveAssociationSemantics.set(result, "enabled", true, Boolean.class);
    return result;
  }

  public abstract void process(final Entity processor, Object payload, final Entity entity);

  /**
   * Loads every User and keeps those whose email equals the given one, ignoring case; users
   * without an email never match. No match gives (null, noUserFound) and two or more give (null,
   * notUnique). A user outside the processor's committers group gives (user, notInCommitters);
   * otherwise the result is (user, null). A processor with no committers group accepts any single
   * match, and two users whose emails differ only in case count as not unique.
   */
  public Tuples._2<Entity, Entity> resolveUser(final String email, final Entity cp, Entity noUserFound, Entity notUnique, Entity notInCommitters, final Entity entity) {
    List<Entity> users = Sequence.fromIterable(QueryOperations.queryGetAll("User")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return email.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null));
      }
    }).toListSequence();
    if (users.isEmpty()) {
      return MultiTuple.<Entity,Entity>from(null, noUserFound);
    }
    if (users.size() > 1) {
      return MultiTuple.<Entity,Entity>from(null, notUnique);
    }
    Entity user = users.get(0);
    Entity committers = AssociationSemantics.getToOne(cp, "committers");
    if (committers != null && !(user.getLinks("groups").contains(committers))) {
      return MultiTuple.<Entity,Entity>from(user, notInCommitters);
    }
    return MultiTuple.<Entity,Entity>from(user, null);
  }
}
