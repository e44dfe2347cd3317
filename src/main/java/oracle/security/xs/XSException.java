package oracle.security.xs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Checked exception of the application session API. The (key, args) constructors look the key up
 * in the XSMsg bundle and format its text with the arguments.
 */
public class XSException extends Exception {

  public XSException(String message) {
    super(message);
  }

  public XSException(Throwable cause) {
    super(cause);
  }

  public XSException(String message, Throwable cause) {
    super(message, cause);
  }

  public XSException(String key, Object[] args) {
    this(key, args, null);
  }

  public XSException(String key, Object[] args, Throwable cause) {
    super(MessageFormat.format(ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg").getString(key), args), cause);
  }
}
