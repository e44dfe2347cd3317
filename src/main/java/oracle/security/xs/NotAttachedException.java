package oracle.security.xs;

/**
 * Thrown when the session is not attached to the connection.
 */
public class NotAttachedException extends XSException {

  public NotAttachedException(String message) {
    super(message);
  }
}
