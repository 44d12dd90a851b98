/*
 * Wraps JAX-RS client failures as a remote-system exception whose code is the HTTP status of a
 * wrapped WebApplicationException's response, otherwise 400.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class JerseyClientExceptionWrapper extends RemoteSystemException {
  public JerseyClientExceptionWrapper(WebApplicationException wae) {
    super(wae);
  }

  public JerseyClientExceptionWrapper(final ProcessingException exception) {
    super(exception);
  }

  @Override
  public int getCode() {
    if (getCause() instanceof WebApplicationException) {
      final Response response = ((WebApplicationException) getCause()).getResponse();
      // A missing response or a status of 0 counts as no status and falls through to 400; a
      // ProcessingException cause always yields 400.
      if (response != null && response.getStatus() != 0) {
        return response.getStatus();
      }
    }
    return Response.Status.BAD_REQUEST.getStatusCode();
  }
}
