package oracle.security.xs;

/**
 * Thrown when the session manager cannot serve the call.
 */
public class XSSessionManagerException extends XSException {

  public XSSessionManagerException(String message) {
    super(message);
  }
}
