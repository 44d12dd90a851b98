/*
 * Project block of a hook payload, holding only path_with_namespace.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.xml.bind.annotation.XmlElement;

public class GitLabProjectInsidePayload {
  @XmlElement(name="path_with_namespace")
  public String pathWithNamespace;
}
