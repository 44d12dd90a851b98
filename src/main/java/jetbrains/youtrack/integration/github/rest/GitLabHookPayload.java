/*
 * Push hook body as sent by GitLab: project id, ref, commits, and repository and project details.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class GitLabHookPayload {
  @XmlElement(name="project_id")
  public long projectId;
  public String ref;
  public List<GitLabCommit> commits;
  public GitLabRepository repository;
  public GitLabProjectInsidePayload project;
}
