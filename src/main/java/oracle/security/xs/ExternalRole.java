package oracle.security.xs;

import java.util.Objects;

import oracle.security.xs.internal.Utils;

/**
 * A role granted by the identity store. Two roles are equal when their names and UUIDs are.
 */
public final class ExternalRole {

  private final String name;
  private final String uuid;

  public ExternalRole(String name, String uuid) throws XSPrincipalException {
    if (Utils.isNull(name)) {
      throw new XSPrincipalException("the role name cannot be null or empty");
    }
    this.name = name;
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExternalRole && name.equals(((ExternalRole) o).name) && Objects.equals(uuid, ((ExternalRole) o).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, uuid);
  }
}
