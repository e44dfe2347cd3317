// Stand-in for the platform security services' password credential (not available here).
package oracle.security.jps.service.credstore;

public class PasswordCredential {

  private final String name;
  private final char[] password;

  public PasswordCredential(String name, char[] password) {
    this.name = name;
    this.password = password;
  }

  public String getName() {
    return name;
  }

  public char[] getPassword() {
    return password;
  }
}
