/*
 * Renders change entries for GitHub, GitLab and BitBucket change DTOs.
 */
package jetbrains.youtrack.integration.github.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.github.persistence.BitBucketChangeDTO;
import jetbrains.youtrack.integration.github.persistence.GitLabChangeDTO;
import jetbrains.youtrack.integration.github.persistence.GithubChangeDTO;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.ui.ChangeRenderer;

public class CommonChangeRenderer extends ChangeRenderer {
  public CommonChangeRenderer() {
    super();
  }

  /**
   * Any other CommonChangeDTO subtype is refused, so some other renderer has to accept it.
   */
  public boolean accepts(CommonChangeDTO changeDTO) {
    return changeDTO instanceof GithubChangeDTO || changeDTO instanceof GitLabChangeDTO || changeDTO instanceof BitBucketChangeDTO;
  }

  public Iterable<Entity> availableProcessors() {
    // Returns every GithubCloneChangesProcessor entity, with no filter by project or server.
    return QueryOperations.queryGetAll("GithubCloneChangesProcessor");
  }
}
