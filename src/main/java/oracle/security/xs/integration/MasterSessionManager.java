/*
 * Declares only abstract operations, so subclasses supply the behaviour. Every method takes the
 * connection it acts on and may throw SQLException or XSException.
 */
package oracle.security.xs.integration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.XSException;

/**
 * Creates master sessions, keeps them in step with the user, roles and namespaces of each request
 * and attaches them to the application's connections.
 */
public abstract class MasterSessionManager {

  /**
   * Takes no user. Constants names XSGUEST as the user of an anonymous session.
   */
  public abstract MasterSession createAnonymousSession(Connection conn, String cookie, Collection<NamespaceValue> namespace)
      throws SQLException, XSException;

  /**
   * ExternalUser's constructor rejects a null or empty name but accepts a null UUID.
   */
  public abstract MasterSession createSession(Connection conn, ExternalUser user, String cookie, Collection<NamespaceValue> namespace)
      throws SQLException, XSException;

  /**
   * Dynamic roles arrive as plain names. Static roles arrive as ExternalRole objects, which
   * compare equal by both name and UUID.
   */
  public abstract void synchronizeSession(Connection conn, MasterSession session, ExternalUser user,
                                          Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                          Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace,
                                          Timestamp requestID) throws SQLException, XSException;

  /**
   * Throws XSException when the database holds no session with that cookie.
   */
  public abstract MasterSession synchronizeSessionByCookie(Connection conn, String cookie, ExternalUser user,
                                                           Collection<String> enabledDynamicRoles,
                                                           Collection<String> disabledDynamicRoles,
                                                           Collection<ExternalRole> staticRoles,
                                                           Collection<NamespaceValue> namespace, Timestamp requestID)
      throws SQLException, XSException;

  /**
   * A MasterSession may be attached to one connection after another, so the connection is passed
   * on each call.
   */
  public abstract void attachSession(Connection conn, MasterSession session) throws SQLException, XSException;

  public abstract void detachSession(Connection conn, MasterSession session) throws SQLException, XSException;

  /**
   * The class holds no fields, so even destroying a session needs the caller's connection.
   */
  public abstract void destroySession(Connection conn, MasterSession session) throws SQLException, XSException;
}
