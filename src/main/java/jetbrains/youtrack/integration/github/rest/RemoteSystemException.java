/*
 * Unchecked base for failures raised while talking to a remote system; every constructor passes
 * straight to RuntimeException, and subclasses supply getCode.
 */
package jetbrains.youtrack.integration.github.rest;

public abstract class RemoteSystemException extends RuntimeException {
  public RemoteSystemException() {
  }

  public RemoteSystemException(final String message) {
    super(message);
  }

  public RemoteSystemException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public RemoteSystemException(final Throwable cause) {
    super(cause);
  }

  public RemoteSystemException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  /**
   * The subclasses here derive an HTTP status from the wrapped cause, falling back to 400.
   */
  public abstract int getCode();
}
