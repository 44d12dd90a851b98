/*
 * List type that lets a page of GitLab projects deserialize in one call.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.ArrayList;

public class GitLabProjects extends ArrayList<GitLabProject> {
}
