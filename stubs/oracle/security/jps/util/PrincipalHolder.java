// Stand-in for the platform security services' principal holder (not available here). Here it is
// also the principal of an enterprise role in a Subject, as the run-as-Subject filter adds it.
package oracle.security.jps.util;

import java.security.Principal;

public class PrincipalHolder implements Principal {

  private final String name;
  private final String guid;

  public PrincipalHolder(String name, String guid) {
    this.name = name;
    this.guid = guid;
  }

  public String getName() {
    return name;
  }

  public String getGUID() {
    return guid;
  }
}
