// Stand-in for the platform security services (not available here): their checked exception.
package oracle.security.jps;

public class JpsException extends Exception {

  public JpsException(String message) {
    super(message);
  }
}
