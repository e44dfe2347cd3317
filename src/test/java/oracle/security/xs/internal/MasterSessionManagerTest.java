/*
 * Exercises the master-session manager over an in-memory H2 database in Oracle mode, built once
 * from a SQL script and kept alive between connections. Tests work on a fresh APP connection per
 * test, while the manager runs on a dispatcher data source. Most sessions are made by
 * createSession followed by synchronizeSession, which enables the dynamic session role and sets
 * the given external roles. Results are read back through the manager's own queries or by
 * selecting from the session tables and views directly with Utils.query.
 */
package oracle.security.xs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jdbc.pool.OracleDataSource;
import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.Role;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.integration.MasterSession;

/**
 * The master-session manager's public API on the stand-in data source over H2.
 */
public class MasterSessionManagerTest {

  private static final String URL = "jdbc:h2:mem:api";
  /**
   * An ACL reference in byte form, passed to checkAcl and, in the longer array below, to
   * getPrivileges.
   */
  private static final byte[] APPROVAL_ACL = {0, 0, 0, 10};
  private static final List<String> SESSION_ROLE = Arrays.asList("APP_SESSION_ROLE");

  private static OracleDataSource app;
  private static OracleDataSource dispatcher;
  private static MasterSessionManagerServiceImpl manager;
  private Connection conn;

  @BeforeClass
  public static void database() throws Exception {
    // Run once as sa: MODE=Oracle makes H2 accept the Oracle dialect, DB_CLOSE_DELAY=-1 keeps the
    // in-memory database after this connection closes, and INIT runs the script that creates the
    // schema; the later data sources use the bare URL.
    dataSource("sa", "", URL + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/xs.sql'").getConnection().close();
    app = dataSource("APP", "app", URL);
    dispatcher = dataSource("XSDISPATCHER", "dispatcher", URL);
    // One manager shared by all tests; destroy is only called on a manager made inside a test.
    manager = (MasterSessionManagerServiceImpl) MasterSessionManagerServiceImpl.getMasterSessionManager(dispatcher);
  }

  private static OracleDataSource dataSource(String user, String password, String url) {
    OracleDataSource ds = new OracleDataSource();
    ds.setUser(user);
    ds.setPassword(password);
    ds.setURL(url);
    return ds;
  }

  @Before
  public void connect() throws SQLException {
    // A fresh APP connection per test, closed after it, so each test starts on a connection no
    // earlier test has attached to.
    conn = app.getConnection();
  }

  @After
  public void close() throws SQLException {
    conn.close();
  }

  private static ExternalUser user(String name) throws XSException {
    // Names are wrapped in double quotes, and the tests expect getUser to return the bare name,
    // e.g. alice.
    return new ExternalUser("\"" + name + "\"", "\"" + name + "\"");
  }

  private static List<ExternalRole> roles(String... names) throws XSException {
    List<ExternalRole> roles = new ArrayList<ExternalRole>();
    for (String name : names) {
      roles.add(new ExternalRole("\"" + name + "\"", "\"" + name + "\""));
    }
    return roles;
  }

  private MasterSession session(String user, String cookie, String... roles) throws Exception {
    // createSession alone leaves the session unsynchronized, and namespace calls on it fail, as
    // namespaceCallsCheckTheirArguments shows.
    MasterSession s = manager.createSession(conn, user(user), cookie, null);
    // Enables SESSION_ROLE as a dynamic role and gives the session the listed external roles.
    manager.synchronizeSession(conn, s, user(user), SESSION_ROLE, null, roles(roles), null, null);
    return s;
  }

  private List<String> sessionRoles(String id) throws SQLException {
    // Ordered by role name so the lists compare with fixed expectations such as APP_SESSION_ROLE,
    // EMPLOYEE, MANAGER.
    List<String> roles = Utils.query(conn, "SELECT role FROM sys.dba_xs_session_roles WHERE sessionid = ? ORDER BY role", id);
    return roles;
  }

  private List<String> seenNamespaces(Connection c) throws SQLException {
    // Lists what connection c sees, each attribute as namespace.attribute=value; rows without an
    // attribute name are left out, so an empty namespace adds nothing.
    return Utils.query(c, "SELECT namespace_name || '.' || attribute_name || '=' || attribute_value FROM V$XS_SESSION_NS_ATTRIBUTES"
                          + " WHERE attribute_name IS NOT NULL ORDER BY 1");
  }

  private static void assertFails(String message, Call call) throws Exception {
    try {
      call.run();
      fail("expected " + message);
    } catch (XSException | SQLException e) {
      // Passes when either exception type carries the text anywhere in its message; fail throws an
      // AssertionError that is not caught, so a call that succeeds fails the test.
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so lambdas can wrap the API calls
   * directly.
   */
  private interface Call {
    void run() throws Exception;
  }

  @Test
  public void managerNeedsTheDispatcherAndStopsOnDestroy() throws Exception {
    // A wrong dispatcher password makes the factory fail while it signs in.
    assertFails("Error init session manager", () -> MasterSessionManagerServiceImpl.getMasterSessionManager(dataSource("XSDISPATCHER", "wrong", URL)));

    try (Connection own = dispatcher.getConnection()) {
      // A manager on one dispatcher connection instead of a data source; the connection must still
      // be open after the manager has used it.
      MasterSessionManagerServiceImpl byConnection = (MasterSessionManagerServiceImpl) MasterSessionManagerServiceImpl.getMasterSessionManager(own);
      MasterSession s = byConnection.createSession(conn, user("carol"), null, null);
      byConnection.synchronizeSession(conn, s, user("carol"), SESSION_ROLE, null, roles(), null, null);
      assertEquals(SESSION_ROLE, byConnection.queryEnabledDynamicRoles(s.getId()));
      assertFalse("the manager's own connection stays open", own.isClosed());

      // After destroy the manager is gone from the dispatcher registry and its cache is cleared,
      // so compareRoles on its session must throw XSSessionManagerException.
      byConnection.destroy();
      try {
        byConnection.compareRoles(s, Collections.<ExternalRole>emptySet());
        fail("a destroyed manager serves no session");
      } catch (XSSessionManagerException expected) {
      }
    }
  }

  @Test
  public void synchronizedSessionHasItsRolesAndIsFoundByCookieOrId() throws Exception {
    MasterSession s = session("alice", "c1", "EMPLOYEE", "MANAGER");
    assertEquals("alice", s.getUser());
    // The session holds the dynamic role and both external roles, in the query's name order.
    assertEquals(Arrays.asList("APP_SESSION_ROLE", "EMPLOYEE", "MANAGER"), sessionRoles(s.getId()));
    assertEquals(SESSION_ROLE, manager.queryEnabledDynamicRoles(s.getId()));
    Set<String> enabled = new HashSet<String>();
    for (Role role : ((MasterSessionServiceImpl) s).getEnabledRoles()) {
      enabled.add(role.getName());
    }
    // The roles the session object reports as enabled match the stored ones as sets, ignoring
    // order.
    assertEquals(new HashSet<String>(sessionRoles(s.getId())), enabled);

    // Synchronizing by cookie with only EMPLOYEE replaces the external roles: MANAGER goes, while
    // the dynamic role stays although none was passed.
    MasterSession byCookie = manager.synchronizeSessionByCookie(conn, "c1", user("alice"), null, null, roles("EMPLOYEE"), null, null);
    assertEquals(s.getId(), byCookie.getId());
    assertEquals(Arrays.asList("APP_SESSION_ROLE", "EMPLOYEE"), sessionRoles(s.getId()));
    // No roles are passed here; compareRoles must then be true for exactly the set EMPLOYEE from
    // the last synchronize and false once MANAGER is added.
    MasterSession byId = manager.synchronizeSessionByID(conn, s.getId(), user("alice"), null, null, null, null, null);
    assertEquals("c1", byId.getCookie());
    assertTrue("the cached roles seed the session found by id", manager.compareRoles(byId, new HashSet<ExternalRole>(roles("EMPLOYEE"))));
    assertFalse(manager.compareRoles(byId, new HashSet<ExternalRole>(roles("EMPLOYEE", "MANAGER"))));

    // An unknown cookie is an error, not a new session.
    assertFails("no session with cookie", () -> manager.synchronizeSessionByCookie(conn, "unknown", user("alice"), null, null, null, null, null));
  }

  @Test
  public void attachedConnectionSeesTheNamespacesUntilDetached() throws Exception {
    MasterSession s = session("alice", "c2", "EMPLOYEE");
    try (Connection appConn = app.getConnection()) {
      // Attaching s to a second APP connection; only that connection sees the namespace views, as
      // checked against conn below.
      manager.attachSession(appConn, s);
      s.createNamespace(appConn, "ns1");
      s.setNamespaceAttribute(appConn, "ns1", "a", "1");
      s.setNamespaceAttribute(appConn, "ns1", "b", "2");
      // Setting a again overwrites 1 with 3 rather than adding a second entry.
      s.setNamespaceAttribute(appConn, "ns1", "a", "3");
      assertEquals("3", s.getNamespaceAttribute(appConn, "ns1", "a"));
      s.deleteNamespaceAttribute(appConn, "ns1", "b");
      assertEquals(Arrays.asList("ns1.a=3"), seenNamespaces(appConn));
      assertEquals("the session's attachment is the connection's alone", Collections.emptyList(), seenNamespaces(conn));

      manager.detachSession(appConn, s);
      assertEquals(Collections.emptyList(), seenNamespaces(appConn));
      // After detach a null connection still reads the value 3, while an unknown namespace still
      // fails.
      assertEquals("3", s.getNamespaceAttribute(null, "ns1", "a"));
      assertFails("Invalid namespace nope", () -> s.getNamespaceAttribute(null, "nope", "a"));

      manager.attachSession(appConn, s);
      // Reattaching brings the saved namespace back into the new attachment.
      assertEquals(Arrays.asList("ns1.a=3"), seenNamespaces(appConn));
      s.deleteNamespace(appConn, "ns1");
      // A deleted namespace is invalid both for reads and for a second delete.
      assertFails("Invalid namespace ns1", () -> s.getNamespaceAttribute(appConn, "ns1", "a"));
      assertFails("Invalid namespace ns1", () -> s.deleteNamespace(appConn, "ns1"));
    }
    // s is attached to three connections and c2 is then given bob's session, which lacks ns2;
    // changes made through c1 and c3 must still apply, and c1 then sees a=2 and c=3 with b gone.
    MasterSession bob = session("bob", null, "EMPLOYEE");
    try (Connection c1 = app.getConnection(); Connection c2 = app.getConnection(); Connection c3 = app.getConnection()) {
      manager.attachSession(c1, s);
      s.createNamespace(c1, "ns2");
      s.setNamespaceAttribute(c1, "ns2", "a", "1");
      s.setNamespaceAttribute(c1, "ns2", "b", "1");
      manager.attachSession(c2, s);
      manager.attachSession(c3, s);
      // c3 sees ns2 but not the unknown attribute zz.
      assertFails("Invalid attribute zz", () -> s.getNamespaceAttribute(c3, "ns2", "zz"));
      manager.attachSession(c2, bob);
      s.setNamespaceAttribute(c1, "ns2", "a", "2");
      s.deleteNamespaceAttribute(c1, "ns2", "b");
      s.setNamespaceAttribute(c3, "ns2", "c", "3");
      assertEquals("changes pass the session that lacks ns2", Arrays.asList("ns2.a=2", "ns2.c=3"), seenNamespaces(c1));
    }
  }

  @Test
  public void checkAclAnswersForTheUserAndTheEnabledRoles() throws Exception {
    MasterSession alice = session("alice", null, "EMPLOYEE", "MANAGER");
    MasterSession carol = session("carol", null, "EMPLOYEE");
    // A row giving carol READ is inserted before the checks that expect it.
    Utils.execute(conn, "INSERT INTO sys.xs$ace VALUES (11, 'carol', 'READ')");
    try (Connection appConn = app.getConnection()) {
      assertTrue(alice.checkAcl(appConn, APPROVAL_ACL, "APPROVE"));
      assertFalse(alice.checkAcl(appConn, APPROVAL_ACL, "READ"));
      // An eight-byte array whose first four bytes equal APPROVAL_ACL.
      byte[] both = {0, 0, 0, 10, 0, 0, 0, 11};
      // alice's privileges come back as exactly these three names, in this order.
      assertEquals(Arrays.asList("APPROVE", "MODIFY_ATTRIBUTE", "MODIFY_NAMESPACE"),
                   new ArrayList<String>(((MasterSessionServiceImpl) alice).getPrivileges(appConn, both)));
      manager.detachSession(appConn, alice);
      assertFalse(carol.checkAcl(appConn, APPROVAL_ACL, "APPROVE"));
      // carol gets only READ, the grant inserted above, and no APPROVE although she holds
      // EMPLOYEE.
      assertEquals(Arrays.asList("READ"), new ArrayList<String>(((MasterSessionServiceImpl) carol).getPrivileges(appConn, both)));
    }
  }

  @Test
  public void destroyedSessionIsGone() throws Exception {
    MasterSession s = session("alice", "c3", "EMPLOYEE");
    // The checks below show that destroy removes the session's roles, its cookie lookup and its
    // cache entry.
    manager.destroySession(conn, s);
    assertEquals(Collections.emptyList(), sessionRoles(s.getId()));
    assertFalse("a session missing from the cache compares false", manager.compareRoles(s, new HashSet<ExternalRole>(roles("EMPLOYEE"))));
    assertFails("no session with cookie c3", () -> manager.synchronizeSessionByCookie(conn, "c3", user("alice"), null, null, null, null, null));
    // A second destroy fails because the session row is already gone.
    assertFails("no session with sessionid", () -> manager.destroySession(conn, s));
  }

  @Test
  public void cookieAndInactivityTimeoutAreStored() throws Exception {
    MasterSession s = session("alice", "c4", "EMPLOYEE");
    // The new cookie replaces the old one for lookups, as the two checks below show.
    manager.setCookie(conn, s, "c5");
    manager.setInactivityTimeout(conn, s, 30);
    assertEquals(s.getId(), manager.synchronizeSessionByCookie(conn, "c5", user("alice"), null, null, null, null, null).getId());
    assertFails("no session with cookie c4", () -> manager.synchronizeSessionByCookie(conn, "c4", user("alice"), null, null, null, null, null));
    // The timeout reads back as the string 30, since Utils.query takes the first column with
    // getString.
    assertEquals(Arrays.asList("30"), Utils.query(conn, "SELECT inactivity_timeout FROM sys.xs$sessions WHERE sessionid = ?", s.getId()));
  }

  @Test
  public void untrustedNamespaceChangesNeedTheTemplatesAcl() throws Exception {
    MasterSession bob = session("bob", null, "EMPLOYEE");
    try (Connection appConn = app.getConnection()) {
      manager.attachSession(appConn, bob);
      // Untrusted bob lacks MODIFY_NAMESPACE for HR, so his own call fails while the same change
      // through the manager succeeds.
      assertFails("MODIFY_NAMESPACE on namespace HR", () -> bob.createNamespace(appConn, "HR"));
      manager.createNamespace(appConn, bob, "HR");
      manager.setNamespaceAttribute(appConn, bob, "HR", "x", "1");
      // bob also lacks MODIFY_ATTRIBUTE, so x keeps the value 1 the manager set.
      assertFails("MODIFY_ATTRIBUTE on namespace HR", () -> bob.setNamespaceAttribute(appConn, "HR", "x", "2"));
      assertEquals(Arrays.asList("HR.x=1"), seenNamespaces(appConn));
      manager.deleteNamespaceAttribute(appConn, bob, "HR", "x");
      manager.deleteNamespace(appConn, bob, "HR");
      assertEquals(Collections.emptyList(), seenNamespaces(appConn));
    }
    // Each create variant fixes the trusted flag when the session is made.
    assertTrue(((MasterSessionServiceImpl) manager.createSessionTrusted(conn, user("bob"), null, null)).isTrusted());
    assertTrue(((MasterSessionServiceImpl) manager.createAnonymousSessionTrusted(conn, null, null)).isTrusted());
    assertFalse(((MasterSessionServiceImpl) manager.createAnonymousSession(conn, null, null)).isTrusted());
  }

  @Test
  public void dynamicRolesAreValidatedByNameAndScope() throws Exception {
    // Valid names in their own scope pass without an exception; an unknown name, APP_REQUEST_ROLE
    // under SESSION_SCOPE and an empty list each fail with ORA-46055.
    manager.validateDynamicRoles(conn, SESSION_ROLE, MasterSessionManagerServiceImpl.SESSION_SCOPE);
    manager.validateDynamicRoles(conn, "APP_REQUEST_ROLE", MasterSessionManagerServiceImpl.REQUEST_SCOPE);
    assertFails("ORA-46055", () -> manager.validateDynamicRoles(conn, Arrays.asList("NOPE"), MasterSessionManagerServiceImpl.SESSION_SCOPE));
    assertFails("ORA-46055", () -> manager.validateDynamicRoles(conn, "APP_REQUEST_ROLE", MasterSessionManagerServiceImpl.SESSION_SCOPE));
    assertFails("ORA-46055", () -> manager.validateDynamicRoles(conn, Collections.<String>emptyList(), MasterSessionManagerServiceImpl.SESSION_SCOPE));
  }

  @Test
  public void disabledDynamicRolesGoBeforeTheEnabledOnes() throws Exception {
    MasterSession s = session("alice", null, "EMPLOYEE");
    Collection<String> enabled = manager.queryEnabledDynamicRoles(s.getId());
    // Disabling the currently enabled roles while enabling the same role leaves it enabled, which
    // shows the disabled list is applied first.
    manager.synchronizeSession(conn, s, user("alice"), SESSION_ROLE, enabled, roles("EMPLOYEE"), null, null);
    assertEquals(SESSION_ROLE, manager.queryEnabledDynamicRoles(s.getId()));
    // Swapping roles: APP_AUDIT_ROLE is enabled and SESSION_ROLE disabled, leaving only the audit
    // role.
    manager.synchronizeSession(conn, s, user("alice"), Arrays.asList("APP_AUDIT_ROLE"), SESSION_ROLE, roles("EMPLOYEE"), null, null);
    assertEquals(Arrays.asList("APP_AUDIT_ROLE"), manager.queryEnabledDynamicRoles(s.getId()));
  }

  @Test
  public void requestScopedRoleLastsForItsAttachmentOnly() throws Exception {
    MasterSession s = session("alice", null, "EMPLOYEE");
    try (Connection appConn = app.getConnection()) {
      // The third argument enables a request-scoped role for this attachment only.
      manager.attachSession(appConn, s, "APP_REQUEST_ROLE");
      assertEquals(Arrays.asList("APP_REQUEST_ROLE", "APP_SESSION_ROLE", "EMPLOYEE"), sessionRoles(s.getId()));
      manager.detachSession(appConn, s);
      assertEquals(Arrays.asList("APP_SESSION_ROLE", "EMPLOYEE"), sessionRoles(s.getId()));
      // A session-scoped role is rejected at attach time with ORA-46055.
      assertFails("ORA-46055", () -> manager.attachSession(appConn, s, "APP_SESSION_ROLE"));
    }
  }

  @Test
  public void anonymousSessionIsAssignedTheRealUser() throws Exception {
    MasterSession s = manager.createAnonymousSession(conn, null, null);
    // Synchronizing as XSGUEST keeps that user; alice then takes the session over, and a later
    // synchronize as bob leaves the stored username as alice.
    manager.synchronizeSession(conn, s, user("XSGUEST"), null, null, null, null, null);
    assertEquals("XSGUEST", s.getUser());
    manager.synchronizeSession(conn, s, user("alice"), null, null, roles("EMPLOYEE"), null, null);
    assertEquals("alice", s.getUser());
    manager.synchronizeSession(conn, s, user("bob"), null, null, roles("EMPLOYEE"), null, null);
    assertEquals("a named session keeps its user", Arrays.asList("alice"),
                 Utils.query(conn, "SELECT username FROM sys.xs$sessions WHERE sessionid = ?", s.getId()));
  }

  @Test
  public void namespaceCallsCheckTheirArguments() throws Exception {
    MasterSession unsynced = manager.createSession(conn, user("alice"), null, null);
    MasterSession s = session("alice", null, "EMPLOYEE");
    // 4003 x characters: a 130-character prefix is accepted as a namespace name and a
    // 131-character one is refused, while the full string is too long for an attribute name or
    // value.
    char[] tooLong = new char[4003];
    Arrays.fill(tooLong, 'x');
    String name = new String(tooLong);
    try (Connection appConn = app.getConnection()) {
      // The checks run in this order: unsynchronized session, session not attached, null
      // connection, null session; only then is s attached.
      assertFails("not been synchronized", () -> unsynced.createNamespace(appConn, "ns"));
      assertFails("not attached", () -> s.createNamespace(appConn, "ns"));
      assertFails("Invalid JDBC connection", () -> s.createNamespace(null, "ns"));
      assertFails("Invalid session", () -> manager.attachSession(appConn, null));
      manager.attachSession(appConn, s);
      assertFails("namespace name cannot be null", () -> s.createNamespace(appConn, ""));
      assertFails("namespace name is too long", () -> s.createNamespace(appConn, name.substring(0, 131)));
      s.createNamespace(appConn, name.substring(0, 130));
      s.createNamespace(appConn, "ns");
      assertFails("attribute name cannot be null", () -> s.setNamespaceAttribute(appConn, "ns", null, "v"));
      assertFails("attribute name is too long", () -> s.setNamespaceAttribute(appConn, "ns", name, "v"));
      assertFails("attribute value is too long", () -> s.setNamespaceAttribute(appConn, "ns", "a", name));
      // A null value is allowed and reads back as null.
      s.setNamespaceAttribute(appConn, "ns", "a", null);
      assertNull(s.getNamespaceAttribute(appConn, "ns", "a"));
      // Setting an attribute in a namespace that was never created fails.
      assertFails("Invalid namespace other", () -> s.setNamespaceAttribute(appConn, "other", "a", "v"));
    }
  }
}
