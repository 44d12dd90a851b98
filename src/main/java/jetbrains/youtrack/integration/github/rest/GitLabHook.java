/*
 * Webhook record used by GitLabRest.createHook, which reads its id from the server's reply.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.xml.bind.annotation.XmlElement;

public class GitLabHook {
  public long id;
  public String url;

  @XmlElement(name="push_events")
  public boolean receivePushEvents;

  public GitLabHook() {
  }

  public GitLabHook(String url) {
    this.url = url;
  }
}
