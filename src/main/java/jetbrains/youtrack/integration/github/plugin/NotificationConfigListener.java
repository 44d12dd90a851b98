/*
 * Re-registers repository webhooks when the base URL in the notifications configuration changes.
 * start attaches one entity listener to the notificationsConfig bean, and stop removes that same
 * instance, so the field must not be replaced between the two calls. On an asynchronous update
 * that touched baseUrl, each enabled GithubCloneChangesProcessor has its hook deleted, its hookId
 * reset to 0 and a new hook created.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

public class NotificationConfigListener implements AppLifecycleListener {

  private EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
    @Override
    public void updatedAsync(final Entity old, final Entity current) {
      // Changes to other fields of the configuration leave hooks alone; only a baseUrl change
      // triggers the rebuild.
      if (EntityOperations.hasChanges(((TransientEntity) old), "baseUrl")) {
        for (final Entity repo : Sequence.fromIterable(QueryOperations.queryGetAll("GithubCloneChangesProcessor")).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity it) {
            return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isEnabled(it);
          }
        })) {
          // The try wraps one repository at a time, so a failure is logged on that repository and
          // the loop goes on with the rest.
          try {
            ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).deleteHook(null, repo);
            // hookId is reset to 0 after deleteHook and before createHook, so a failure in
            // createHook leaves it at 0 rather than at the deleted hook's id.
            PrimitiveAssociationSemantics.set(repo, "hookId", 0, Long.class);
            ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).createHook(repo);
          } catch (Exception e) {
            ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logException(e, "Exception when updating hook url", true, false, repo);
          }
        }
      }
    }
  };

  public NotificationConfigListener() {
  }

  @Override
  public void start() {
    EventsMultiplexerLegacy.getInstance().addListener((Entity) ServiceLocator.getBean("notificationsConfig"), listener);
  }

  @Override
  public void stop() {
    EventsMultiplexerLegacy.removeListenerSafe((Entity) ServiceLocator.getBean("notificationsConfig"), listener);
  }

}
