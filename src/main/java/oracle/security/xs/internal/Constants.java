package oracle.security.xs.internal;

/**
 * Names shared by the session manager and its callers.
 */
public final class Constants {

  /** The user of an anonymous session */
  public static final String ANONYMOUS_USER = "XSGUEST";

  /** Privileges that a namespace template's ACL grants for untrusted namespace changes */
  static final String MODIFY_NAMESPACE = "MODIFY_NAMESPACE";
  static final String MODIFY_ATTRIBUTE = "MODIFY_ATTRIBUTE";

  private Constants() {
  }
}
