// Stand-in for the platform security services' application role principal (not available here).
package oracle.security.jps.principals;

import java.security.Principal;

public class JpsApplicationRole implements Principal {

  private final String name;
  private final String guid;

  public JpsApplicationRole(String name, String guid) {
    this.name = name;
    this.guid = guid;
  }

  public String getName() {
    return name;
  }

  public String getGuid() {
    return guid;
  }
}
