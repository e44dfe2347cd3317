package oracle.security.xs;

/**
 * Thrown when a namespace is unknown or cannot be used.
 */
public class InvalidXSNamespaceException extends XSException {

  public InvalidXSNamespaceException(String message) {
    super(message);
  }
}
