// Stand-in for the host's webr REST BadRequestException: unchecked, answered as 400 with the message as text.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class BadRequestException extends javax.ws.rs.BadRequestException {
  public BadRequestException(String message) {
    super(message, Response.status(400).entity(message).type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build());
  }
}
