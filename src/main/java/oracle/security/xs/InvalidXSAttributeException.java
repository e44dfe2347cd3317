package oracle.security.xs;

/**
 * Thrown when a namespace has no attribute of that name.
 */
public class InvalidXSAttributeException extends XSException {

  public InvalidXSAttributeException(String message) {
    super(message);
  }
}
