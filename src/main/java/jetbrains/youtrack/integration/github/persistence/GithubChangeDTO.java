/*
 * Maps a GitHub commit, or a stored change entity, onto the common change DTO. For a commit, the
 * sha becomes both id and version. The user name falls back from the GitHub login to the committer
 * name to an empty string. The date comes from the GitHubCommit timestamp or from the author date.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.github.rest.GitHubCommit;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsUtils;

import org.eclipse.egit.github.core.Commit;
import org.eclipse.egit.github.core.CommitUser;
import org.eclipse.egit.github.core.User;

public class GithubChangeDTO extends CommonChangeDTO {

  /**
   * Pattern for GitHubCommit timestamps; X accepts a zone such as "Z" or "+02".
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

  public GithubChangeDTO(Entity issue, Entity user, Entity noUserFoundReason, User gitHubUser, Commit c, Entity processor) {
    super(issue, processor, user, noUserFoundReason, gitHubUser != null ? gitHubUser.getLogin() : (c.getCommitter() != null ? c.getCommitter().getName() : ""));
    this.id = c.getSha();
    this.version = c.getSha();
    CommitUser commitUser = c.getAuthor();

    if (c instanceof GitHubCommit) {
      // A GitHubCommit carries a textual timestamp, parsed with DATE_FORMAT into epoch
      // milliseconds.
      this.date = VcsUtils.toDatetime(((GitHubCommit) c).getTimestamp(), DATE_FORMAT).longValue();
    } else {
      // Other commits take the author date, or the current time when no author is set.
      this.date = commitUser != null ? commitUser.getDate().getTime() : System.currentTimeMillis();
    }

    // Sets files to -1; no file count is taken from the commit.
    this.files = -1;
    String message = c.getMessage();
    // A null or empty message becomes ""; otherwise each "${revision}" is replaced by the sha.
    this.comment = message == null || message.length() == 0 ? "" : message.replace("${revision}", id);
  }

  public GithubChangeDTO(Entity it) {
    super(it);
    // The id is restored from the stored "version" property.
    this.id = (String) PrimitiveAssociationSemantics.<Object>get(it, "version", String.class, null);
  }
}
