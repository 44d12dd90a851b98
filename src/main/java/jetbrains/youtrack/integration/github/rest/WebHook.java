/*
 * Extends the GitHub client library's repository hook with an array of event names, set through a
 * fluent setter that returns the same hook.
 */
package jetbrains.youtrack.integration.github.rest;

import org.eclipse.egit.github.core.RepositoryHook;

public class WebHook extends RepositoryHook {

  /**
   * Set of strings identifying the events
   */
  private String[] events;

  public String[] getEvents() {
    return events;
  }

  public WebHook setEvents(String[] events) {
    this.events = events;
    return this;
  }

}
