package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.UUID;

import javax.sql.DataSource;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.Session;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSessionManager;
import oracle.security.xs.integration.MasterSession;

/**
 * Creates, attaches, saves and destroys database application sessions on the connections it is
 * given, and caches what it learns of them. Its own queries run on the dispatcher's connections.
 */
public final class XSSessionManagerImpl implements XSSessionManager {

  private final String dispatcherSid = UUID.randomUUID().toString();
  private final CacheManager cacheManager;

  private XSSessionManagerImpl(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
    SessionManagerCache.put(dispatcherSid, this);
  }

  /**
   * A manager on the dispatcher's data source; fails when the dispatcher cannot sign in. The
   * cache limits are taken as given: this manager keeps each session until it is destroyed.
   */
  public static XSSessionManager getSessionManager(DataSource dataSource, int cacheMaxIdleTime, int cacheMaxSize)
      throws SQLException {
    CacheManager cache = new CacheManager(dataSource, null);
    cache.closeConnection(cache.getConnection());
    return new XSSessionManagerImpl(cache);
  }

  public static XSSessionManager getSessionManager(Connection conn, int cacheMaxIdleTime, int cacheMaxSize) {
    return new XSSessionManagerImpl(new CacheManager(null, conn));
  }

  CacheManager getCacheManager() {
    return cacheManager;
  }

  SessionInfo getSessionFromCache(String sessionId) {
    return cacheManager.getSession(sessionId);
  }

  Session createSession(Connection conn, ExternalUser user, String cookie, Collection<NamespaceValue> namespace)
      throws SQLException, XSException {
    return create(conn, SessionImpl.sessionUser(user), cookie, namespace, false);
  }

  Session createSessionTrusted(Connection conn, ExternalUser user, String cookie, Collection<NamespaceValue> namespace)
      throws SQLException, XSException {
    return create(conn, SessionImpl.sessionUser(user), cookie, namespace, true);
  }

  Session createAnonymousSession(Connection conn, String cookie, Collection<NamespaceValue> namespace) throws SQLException {
    return create(conn, Constants.ANONYMOUS_USER, cookie, namespace, false);
  }

  Session createAnonymousSessionTrusted(Connection conn, String cookie, Collection<NamespaceValue> namespace) throws SQLException {
    return create(conn, Constants.ANONYMOUS_USER, cookie, namespace, true);
  }

  private Session create(Connection conn, String user, String cookie, Collection<NamespaceValue> namespace, boolean trusted)
      throws SQLException {
    SessionImpl sess = new SessionImpl(UUID.randomUUID().toString(), cookie, user, trusted, dispatcherSid);
    Utils.execute(conn, "INSERT INTO sys.xs$sessions (sessionid, cookie, username, trusted) VALUES (?, ?, ?, ?)",
                  sess.getId(), cookie, user, trusted);
    if (namespace != null) {
      for (NamespaceValue value : namespace) {
        sess.writeNamespace(conn, value.getNamespace(), value.getAttributes());
      }
    }
    cacheManager.put(sess.getSessionInfo(), cookie);
    return sess;
  }

  /**
   * Attaches the session to conn and records the roles it then has in the cache.
   */
  void attachSession(Connection conn, Session session, Collection<String> enabledDynamicRoles,
                     Collection<String> disabledDynamicRoles, Collection<ExternalRole> externalRoles,
                     Collection<NamespaceValue> namespace, Timestamp requestID) throws SQLException, XSException {
    attach(conn, (SessionImpl) session, enabledDynamicRoles, disabledDynamicRoles, externalRoles, namespace, true);
  }

  /**
   * Attaches a new handle on the session with that cookie or id. With sessionScope false, the
   * dynamic roles that this enables last only until the handle is detached.
   */
  Session attachSessionByCookieSID(Connection conn, String cookie, String sessionID, Collection<String> enabledDynamicRoles,
                                   Collection<String> disabledDynamicRoles, Collection<ExternalRole> externalRoles,
                                   Collection<NamespaceValue> namespace, Timestamp requestID, boolean sessionScope)
      throws SQLException, XSException {
    SessionImpl sess = new SessionImpl(sessionID, cookie);
    attach(conn, sess, enabledDynamicRoles, disabledDynamicRoles, externalRoles, namespace, sessionScope);
    return sess;
  }

  /**
   * Attaches the master session's roles and namespaces to conn as a new slave session of it.
   */
  Session attachByMasterSessionInternal(Connection conn, MasterSession session) throws SQLException, XSException {
    MasterSessionServiceImpl master = (MasterSessionServiceImpl) session;
    Session sess = attachSessionByCookieSID(conn, master.getCookie(), master.getId(), master.getEnabledDynamicRoles(),
                                            master.getDisabledDynamicRoles(), master.getExternalRoles(),
                                            master.getNamespaceValue(), null, true);
    master.addSession(sess);
    return sess;
  }

  private void attach(Connection conn, SessionImpl sess, Collection<String> enabled, Collection<String> disabled,
                      Collection<ExternalRole> externals, Collection<NamespaceValue> namespace, boolean sessionScope)
      throws SQLException, XSException {
    sess.attach(conn, dispatcherSid, enabled, disabled, externals, namespace, sessionScope);
    cacheManager.put(sess.getSessionInfo(), sess.getCookie());
  }

  void saveSession(Session session) throws SQLException, XSException {
    ((SessionImpl) session).save();
  }

  /**
   * Saves the session, then ends its attachment.
   */
  void detachSession(Session session) throws SQLException, XSException {
    saveSession(session);
    abortSession(session);
  }

  /**
   * Ends the session's attachment and drops its unsaved changes.
   */
  void abortSession(Session session) throws SQLException {
    ((SessionImpl) session).detach();
  }

  void destroySession(Connection conn, Session session) throws SQLException, XSException {
    SessionImpl sess = (SessionImpl) session;
    if (Utils.execute(conn, "DELETE FROM sys.xs$sessions WHERE sessionid = ?", sess.getId()) == 0) {
      throw new InvalidSessionException("no session with sessionid " + sess.getId());
    }
    cacheManager.remove(sess.getId(), sess.getCookie());
  }

  void setCookie(Session session, String cookie) throws SQLException, XSException {
    SessionImpl sess = (SessionImpl) session;
    Utils.execute(sess.attachedConnection(), "UPDATE sys.xs$sessions SET cookie = ? WHERE sessionid = ?", cookie, sess.getId());
    cacheManager.remove(sess.getId(), sess.getCookie());
    sess.setCookie(cookie);
    cacheManager.put(sess.getSessionInfo(), cookie);
  }

  void setInactivityTimeout(Session session, int inactivityTimeout) throws SQLException, XSException {
    SessionImpl sess = (SessionImpl) session;
    Utils.execute(sess.attachedConnection(), "UPDATE sys.xs$sessions SET inactivity_timeout = ? WHERE sessionid = ?",
                  inactivityTimeout, sess.getId());
  }

  /**
   * Forgets every cached session; the sessions of this manager can no longer find it.
   */
  void destroy() {
    SessionManagerCache.remove(dispatcherSid);
    cacheManager.clear();
  }
}
