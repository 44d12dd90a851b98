/*
 * One-time data migration that introduces server entities for repositories. It creates one
 * BitBucket, one GitLab and one GitHub server, then rewrites every GithubRepo. For each one,
 * hookId is re-stored as a Long, the branch is wrapped into a refs/heads branch specification,
 * enabled copies isHookActive, and the server link is set to the new GitHub server. API keys still
 * referenced by a repository are collected, every other ApiKey entity is removed, and the
 * refactoring is recorded as applied on the metadata entity.
 */
package jetbrains.youtrack.integration.github.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.BitBucketServerImpl;
import jetbrains.youtrack.integration.github.persistence.GitLabServerImpl;
import jetbrains.youtrack.integration.github.persistence.GithubServerImpl;

public class RefactoringIntroduceGithubServer extends Refactoring {

  public RefactoringIntroduceGithubServer() {

  }

  public void apply(final Entity entity) {
    BitBucketServerImpl.constructor();
    GitLabServerImpl.constructor();
    final Entity server = GithubServerImpl.constructor();
    Set<Entity> keys = SetSequence.fromSet(new HashSet<Entity>());
    Sequence.fromIterable(QueryOperations.queryGetAll("GithubRepo")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // The stored Integer hookId, or 0 when absent, is written back under the same property as
        // a Long.
        int hookId = ((int) PrimitiveAssociationSemantics.get(it, "hookId", Integer.class, 0));
        PrimitiveAssociationSemantics.set(it, "hookId", hookId, Long.class);

        // Example: an empty or missing branch becomes +:refs/heads/(*), while master becomes
        // +:refs/heads/(master).
        if (RefactoringIntroduceGithubServer.isEmpty((String) PrimitiveAssociationSemantics.get(it, "branch", String.class, null))) {
          PrimitiveAssociationSemantics.set(it, "branch", "+:refs/heads/(*)", String.class);
        } else {
          PrimitiveAssociationSemantics.set(it, "branch", "+:refs/heads/(" + ((String) PrimitiveAssociationSemantics.get(it, "branch", String.class, null)) + ")", String.class);
        }
        // A missing isHookActive counts as false, so such repositories end up disabled.
        boolean isHookActive = ((boolean) PrimitiveAssociationSemantics.get(it, "isHookActive", Boolean.class, Boolean.FALSE));
        PrimitiveAssociationSemantics.set(it, "enabled", isHookActive, Boolean.class);
        DirectedAssociationSemantics.setToOne(it, "server", server);

        // Null keys are skipped, so the keep-set holds only ApiKey entities that repositories
        // actually link.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(it, "apiKey"), null))) {
          SetSequence.fromSet(keys).addElement(AssociationSemantics.getToOne(it, "apiKey"));
        }
      }
    });
    // drop API keys no longer referenced by any repository
    Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("ApiKey"), keys)).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        EntityOperations.remove(it);
      }
    });
    ((ApplicationMetaDataImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
  }

  /**
   * Treats null and the zero-length string alike; whitespace counts as non-empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
