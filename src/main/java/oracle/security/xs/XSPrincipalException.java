package oracle.security.xs;

/**
 * Thrown when a user or role cannot be built from its name.
 */
public class XSPrincipalException extends XSException {

  public XSPrincipalException(String message) {
    super(message);
  }
}
