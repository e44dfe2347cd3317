package oracle.security.xs;

import java.sql.SQLException;

import oracle.security.xs.internal.SessionImpl;

/**
 * Checks privileges against ACLs for an attached session.
 */
public final class XSAccessController {

  private XSAccessController() {
  }

  /**
   * True when one of the ACLs, given by their 4-byte ids end to end, grants the privilege to the
   * session's user or to one of its enabled roles.
   */
  public static boolean checkAcl(Session session, byte[] acl, String privilege) throws SQLException, XSException {
    return ((SessionImpl) session).getPrivileges(acl).contains(privilege);
  }
}
