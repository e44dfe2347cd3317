package oracle.security.xs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

/**
 * A database application session, attached to at most one connection at a time.
 */
public interface Session {

  String getId();

  String getCookie();

  boolean isTrusted();

  boolean isAttached();

  Connection getConnection();

  /**
   * Returns null when the session has no namespace of that name.
   */
  SessionNamespace getNamespace(String name) throws SQLException, XSException;

  Collection<Role> getEnabledRoles();
}
