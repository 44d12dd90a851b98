/*
 * Wraps failures from the GitHub client library as a remote-system exception whose code is the
 * HTTP status carried by a wrapped RequestException.
 */
package jetbrains.youtrack.integration.github.rest;

import java.net.HttpURLConnection;

import org.eclipse.egit.github.core.client.RequestException;

public class GithubException extends RemoteSystemException {
  public GithubException(final Exception e) {
    super(e);
  }

  public GithubException(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  public int getCode() {
    if (getCause() instanceof RequestException) {
      return ((RequestException) getCause()).getStatus();
    }
    // Any other cause, or no cause at all, reports 400 Bad Request.
    return HttpURLConnection.HTTP_BAD_REQUEST;
  }
}
