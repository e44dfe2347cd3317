package oracle.security.xs;

/**
 * Thrown when the session does not exist or is not usable.
 */
public class InvalidSessionException extends XSException {

  public InvalidSessionException(String message) {
    super(message);
  }
}
