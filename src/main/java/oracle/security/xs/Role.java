package oracle.security.xs;

/**
 * A role enabled in a session.
 */
public final class Role {

  private final String name;

  public Role(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
