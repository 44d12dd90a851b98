/*
 * Turns a commit hash found in issue text into an HTML link when the issue's project has
 * GitHub-clone repositories attached. canCreateLink only checks that at least one
 * GithubCloneChangesProcessor points at the issue's project. createLink then keeps only the
 * processors the current user may access, and returns the bare id if none remain. With exactly one
 * accessible repository, the link goes straight to that repository's commit URL. With two or more,
 * it points at the gitHub/checkCommit REST path, carrying the issue id and the sha.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.WikiIssueLinkProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

import webr.framework.url.UrlUtil;

public class GitIssueLinkProvider implements WikiIssueLinkProvider {

  public GitIssueLinkProvider() {

  }

  public boolean canCreateLink(final Entity issue, final String id) {
    return QueryOperations.getSize(QueryOperations.query(((String) null), "GithubCloneChangesProcessor", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")))) > 0;
  }

  public String createLink(final Entity issue, final String id) {
    // Access is checked per repository against the user from the currentUser bean, so two users
    // can get different output for the same issue text.
    Iterable<Entity> repos = Sequence.fromIterable(QueryOperations.query(((String) null), "GithubCloneChangesProcessor", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    });
    if (QueryOperations.isEmpty(repos)) {
      return id;
    }

    StringBuilder res = new StringBuilder("<a class=\"gitCommitHash\" title=\"");
    res.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Looks_like_a_git_commit_hash", new Object[]{}));
    res.append("\" hash=\"");
    res.append(id);
    res.append("\" href=\"");
    // Example: one accessible repository yields its getUrlString(id) URL. Three accessible
    // repositories yield a gitHub/checkCommit URL with issueId and sha query parameters, so no
    // single repository is picked here.
    res.append((QueryOperations.getSize(repos) == 1 ? ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(repos), "GithubCloneChangesProcessor")).getUrlString(id, QueryOperations.getFirst(repos)) : UrlUtil.getRestPathUri("gitHub/checkCommit").addQueryParameter("issueId", ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).addQueryParameter("sha", id).toString()));
    res.append("\">");
    res.append(id);
    res.append("</a>");
    return res.toString();
  }
}
