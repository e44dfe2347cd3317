package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/**
 * A session manager's dispatcher connections and its caches: session information by session id,
 * and session ids by cookie.
 */
final class CacheManager {

  private final DataSource dataSource;
  private final Connection connection;
  private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<String, SessionInfo>();
  private final Map<String, byte[]> cookies = new ConcurrentHashMap<String, byte[]>();

  /**
   * Connections come from the data source when one is given, else the one connection serves.
   */
  CacheManager(DataSource dataSource, Connection connection) {
    this.dataSource = dataSource;
    this.connection = connection;
  }

  OracleConnection getConnection() throws SQLException {
    return (OracleConnection) (dataSource != null ? dataSource.getConnection() : connection);
  }

  /**
   * Closes a connection of the data source; the one given connection stays open for its owner.
   */
  void closeConnection(Connection conn) throws SQLException {
    if (dataSource != null && conn != null) {
      conn.close();
    }
  }

  SessionInfo getSession(String sessionId) {
    return sessions.get(sessionId);
  }

  void put(SessionInfo info, String cookie) {
    sessions.put(info.getKey(), info);
    if (cookie != null) {
      cookies.put(cookie, info.getKey().getBytes());
    }
  }

  void remove(String sessionId, String cookie) {
    sessions.remove(sessionId);
    if (cookie != null) {
      cookies.remove(cookie);
    }
  }

  byte[] getFromCookieCache(String cookie) {
    return cookies.get(cookie);
  }

  void clear() {
    sessions.clear();
    cookies.clear();
  }
}
