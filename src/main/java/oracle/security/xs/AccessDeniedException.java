package oracle.security.xs;

/**
 * Thrown when a privilege that the operation needs is not granted.
 */
public class AccessDeniedException extends XSException {

  public AccessDeniedException(String message) {
    super(message);
  }
}
