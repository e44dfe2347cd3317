package oracle.security.xs;

/**
 * Thrown when the user cannot own a session.
 */
public class InvalidXSUserException extends XSException {

  public InvalidXSUserException(String message) {
    super(message);
  }
}
