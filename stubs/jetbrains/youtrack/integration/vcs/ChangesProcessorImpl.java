// Stand-in for the host's VCS changes processor base (jetbrains.youtrack.integration.vcs.ChangesProcessorImpl).
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ChangesProcessorImpl extends BasePersistentClassImpl {
  private static final Log log = LogFactory.getLog(ChangesProcessorImpl.class);
  private static final Pattern ISSUE_ID = Pattern.compile("(?<![\\w-])([A-Za-z][\\w]*-\\d+)\\b");

  public void process(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity cp) {
    if (!isEnabled(cp)) {
      logInfo("Processor disabled, changes ignored", cp);
      return;
    }
    doProcess(changesProvider, cp);
    setSynchrinizedAt(cp);
  }

  protected void doProcess(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity cp) {
    for (CommonChangeDTO c : changesProvider.invoke(cp)) {
      processChange(c, cp);
    }
  }

  protected void setSynchrinizedAt(Entity cp) {
    PrimitiveAssociationSemantics.set(cp, "synchronizedAt", System.currentTimeMillis(), Long.class);
  }

  protected void processChange(CommonChangeDTO c, Entity cp) {
    Entity change = MemoryStore.newEntity("VcsChange");
    change.setProperty("version", c.version);
    change.setProperty("branch", c.branch);
    change.setProperty("comment", c.comment);
    change.setProperty("date", c.date);
    change.setProperty("files", c.files);
    change.setProperty("userName", c.userName);
    change.setLink("user", c.user);
    change.setLink("noUserReason", c.noUserReason);
    change.addLink("processors", cp);
    Set<Entity> issues = new LinkedHashSet<Entity>();
    if (c.issue != null) {
      issues.add(c.issue);
    }
    Matcher m = ISSUE_ID.matcher(c.comment == null ? "" : c.comment);
    while (m.find()) {
      Entity issue = IssueImpl.fromId(m.group(1));
      if (issue != null) {
        issues.add(issue);
      }
    }
    for (Entity issue : issues) {
      change.addLink("issues", issue);
    }
    logDebug("Change " + c.version + " recorded for " + issues.size() + " issue(s)", cp);
  }

  public CommonChangeDTO toDto(Entity change, Entity cp) {
    return new CommonChangeDTO(change);
  }

  public void createHook(Entity cp) {
  }

  public boolean isEnabled(Entity cp) {
    return (Boolean) PrimitiveAssociationSemantics.get(cp, "enabled", Boolean.class, null);
  }

  public boolean isAccessible(Entity user, Entity cp) {
    return user != null && user.getLinks("projects").contains(AssociationSemantics.getToOne(cp, "project"));
  }

  public void logInfo(String message, Entity cp) {
    log.info(prefix(cp) + message);
  }

  public void logDebug(String message, Entity cp) {
    log.debug(prefix(cp) + message);
  }

  public void logError(String message, Entity cp) {
    log.error(prefix(cp) + message);
  }

  public void logException(Exception e, String message, boolean error, boolean notify, Entity cp) {
    if (error) {
      log.error(prefix(cp) + message, e);
    } else {
      log.warn(prefix(cp) + message, e);
    }
  }

  private static String prefix(Entity cp) {
    return "[" + (cp == null ? "no processor" : cp.getType() + " " + cp.toIdString()) + "] ";
  }
}
