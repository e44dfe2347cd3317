package oracle.security.xs;

import oracle.security.xs.internal.Constants;
import oracle.security.xs.internal.Utils;

/**
 * A user known to the identity store rather than to the database. The session of this user is
 * owned by its UUID without quotes.
 */
public final class ExternalUser {

  private final String name;
  private final String uuid;

  public ExternalUser(String name, String uuid) throws XSPrincipalException {
    if (Utils.isNull(name)) {
      throw new XSPrincipalException("the user name cannot be null or empty");
    }
    this.name = name;
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }

  public boolean isAnonymous() {
    return Constants.ANONYMOUS_USER.equalsIgnoreCase(Utils.unquote(uuid));
  }
}
