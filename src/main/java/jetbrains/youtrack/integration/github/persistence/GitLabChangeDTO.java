/*
 * Turns a GitLab commit, or a change entity already stored, into a change record, as the Bitbucket
 * DTO does. Commit dates are parsed by trying two ISO-style formats, one with milliseconds and one
 * without, the second matching hook payloads. A null or empty message is stored as "". Otherwise
 * each "${revision}" in it is replaced by the commit id.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.github.rest.GitLabCommit;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsUtils;

public class GitLabChangeDTO extends CommonChangeDTO {
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance through ThreadLocal.
   * Locale.US keeps parsing independent of the default locale. The trailing X reads an ISO 8601
   * zone such as Z.
   */
  private static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
    }
  };
  // hook date format appears to not have milliseconds
  private static ThreadLocal<SimpleDateFormat> DATE_FROM_HOOK_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
    }
  };

  public GitLabChangeDTO(Entity issue, Entity user, Entity noUserFoundReason, final GitLabCommit glCommit, Entity processor) {
    super(issue, processor, user, noUserFoundReason, glCommit.getAuthorName());
    id = glCommit.id;
    version = glCommit.id;
    // Passes both formats to VcsUtils.toDatetime, the millisecond format first and the hook format
    // second.
    date = VcsUtils.toDatetime(glCommit.getDate(), new SimpleDateFormat[]{DATE_FORMAT.get(), DATE_FROM_HOOK_FORMAT.get()});
    // Stores -1 as the file count, since none is taken from the GitLab commit.
    files = -1;
    // Uses id, so it must follow the assignment above.
    comment = isEmpty(glCommit.message) ? "" : glCommit.message.replace("${revision}", id);
  }

  public GitLabChangeDTO(Entity it) {
    super(it);

    // The stored version holds the commit id, because the commit constructor sets id and version
    // to the same value.
    id = (String) PrimitiveAssociationSemantics.get(it, "version", String.class, null);
    noUserReason = AssociationSemantics.getToOne(it, "noUserReason");
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
