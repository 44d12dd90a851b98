/*
 * Converts changes-processor entities to and from a flat string map of repository settings for the
 * integration REST layer. getAdditionalParams reads login, repository owner, repository name and
 * branch, plus handle for GitLab processors; setAdditionalParams writes those four back and then
 * validates the branch specification, rejecting it with the positions of invalid expressions.
 * Modification, construction and removal are allowed for every entity.
 */
package jetbrains.youtrack.integration.github.tmpRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.misc.BranchSpec;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class GHCloneProcessorMarshaller extends IntegrationMarshaller<Entity> {
  @Override
  public Map<String, String> getAdditionalParams(Entity t) {
    // Unset properties are read with a null default, so the four keys are present even when their
    // values are null.
    Map<String, String> params = MapSequence.fromMap(new HashMap<String, String>());
    MapSequence.fromMap(params).put("login", PrimitiveAssociationSemantics.get(t, "login", String.class, null));
    MapSequence.fromMap(params).put("repoOwnerName", PrimitiveAssociationSemantics.get(t, "repoOwnerName", String.class, null));
    MapSequence.fromMap(params).put("repoName", PrimitiveAssociationSemantics.get(t, "repoName", String.class, null));
    MapSequence.fromMap(params).put("branch", PrimitiveAssociationSemantics.get(t, "branch", String.class, null));
    // handle is read only when the entity is a GitLabChangesProcessor, so other processors' maps
    // lack that key.
    if (DnqUtils._instanceOf(t, "GitLabChangesProcessor")) {
      MapSequence.fromMap(params).put("handle", PrimitiveAssociationSemantics.get(DnqUtils.cast(t, "GitLabChangesProcessor"), "handle", String.class, null));
    }
    return params;
  }

  @Override
  public void setAdditionalParams(Entity t, Map<String, String> params) {
    // Each value is taken from the map by key, so an absent key passes null to the setter.
    PrimitiveAssociationSemantics.set(t, "login", (Comparable) MapSequence.fromMap(params).get("login"), String.class);
    PrimitiveAssociationSemantics.set(t, "repoOwnerName", (Comparable) MapSequence.fromMap(params).get("repoOwnerName"), String.class);
    PrimitiveAssociationSemantics.set(t, "repoName", (Comparable) MapSequence.fromMap(params).get("repoName"), String.class);
    PrimitiveAssociationSemantics.set(t, "branch", (Comparable) MapSequence.fromMap(params).get("branch"), String.class);
    // Validation reads the branch back from the entity after it is stored; a null or empty branch
    // skips validation entirely.
    if (isNotEmpty((String) PrimitiveAssociationSemantics.get(t, "branch", String.class, null))) {
      // The result is treated as one Boolean per branch expression, and any false means the whole
      // specification is rejected.
      Iterable<Boolean> check = BranchSpec.check((String) PrimitiveAssociationSemantics.get(t, "branch", String.class, null));
      if (!(Sequence.fromIterable(check).all(new IWhereFilter<Boolean>() {
        @Override
        public boolean accept(Boolean b) {
          return b;
        }
      }))) {
        final Wrappers._int counter = new Wrappers._int(0);
        // report the 1-based positions of the invalid branch expressions
        throw new BadRequestException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GHCloneProcessorMarshaller._The_expression_s_syntax_is_invalid_{0}", new Object[]{Sequence.fromIterable(check).select(new ISelector<Boolean, Tuples._2<Boolean, Integer>>() {
          @Override
          public Tuples._2<Boolean, Integer> select(Boolean b) {
            // Pre-increment numbers the first flag 1; e.g. flags [true, false, false] become
            // (true,1), (false,2), (false,3), and the message lists positions 2 and 3.
            return MultiTuple.<Boolean,Integer>from(b, ++counter.value);
          }
        }).where(new IWhereFilter<Tuples._2<Boolean, Integer>>() {
          @Override
          public boolean accept(Tuples._2<Boolean, Integer> pair) {
            return !(pair._0());
          }
        }).select(new ISelector<Tuples._2<Boolean, Integer>, Integer>() {
          @Override
          public Integer select(Tuples._2<Boolean, Integer> pair) {
            return pair._1();
          }
        })}));
      }
    }
  }

  @Override
  public boolean allowModification(Entity t) {
    return true;
  }

  public boolean allowConstruction() {
    return true;
  }

  @Override
  public boolean allowRemoval(Entity t) {
    return true;
  }

  /**
   * Both null and the empty string count as empty.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
