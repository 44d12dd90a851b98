/*
 * List type that lets a GitLab branches JSON array deserialize in one call.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.ArrayList;

public class GitLabBranches extends ArrayList<GitLabBranch> {
}
