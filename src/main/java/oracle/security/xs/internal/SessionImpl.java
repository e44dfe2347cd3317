package oracle.security.xs.internal;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.AttributeValue;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.InvalidXSUserException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Role;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.XSException;

/**
 * A database application session as this process sees it: its id, cookie and user, the
 * connection it is attached to, and the namespaces read on that connection. Attaching records the
 * connection in sys.xs$attached, which is how the connection's views find the session; namespace
 * changes stay in memory until the session is saved.
 */
public final class SessionImpl implements Session {

  private static final String NOT_ATTACHED = ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg").getString("NOT_ATTACHED");

  private final SessionInfo info;
  private String cookie;
  private String user;
  private boolean trusted;
  private String dispatcherSid;
  Connection dbConnection;
  private final Map<String, SessionNamespaceImpl> namespaces = new LinkedHashMap<String, SessionNamespaceImpl>();
  // dynamic roles that the current attachment enabled for itself alone
  private final Collection<String> attachRoles = new ArrayList<String>();

  /**
   * A handle on an existing session, named by its id or, without one, by its cookie; attaching
   * it fails when the database holds no such session.
   */
  SessionImpl(String sessionID, String cookie) {
    this.info = new SessionInfo(sessionID);
    this.cookie = cookie;
  }

  SessionImpl(String sessionID, String cookie, String user, boolean trusted, String dispatcherSid) {
    this(sessionID, cookie);
    this.user = user;
    this.trusted = trusted;
    this.dispatcherSid = dispatcherSid;
  }

  /**
   * The name that owns the user's session: its UUID without quotes.
   */
  static String sessionUser(ExternalUser user) throws InvalidXSUserException {
    String name = user == null ? null : Utils.unquote(user.getUUID());
    if (Utils.isNull(name)) {
      throw new InvalidXSUserException("the user has no UUID");
    }
    return name;
  }

  SessionInfo getSessionInfo() {
    return info;
  }

  public String getId() {
    return info.getKey();
  }

  public String getCookie() {
    return cookie;
  }

  void setCookie(String cookie) {
    this.cookie = cookie;
  }

  public String getUser() {
    return user;
  }

  public boolean isAnonymous() {
    return Constants.ANONYMOUS_USER.equalsIgnoreCase(user);
  }

  public boolean isTrusted() {
    return trusted;
  }

  String getDispatcherSid() {
    return dispatcherSid;
  }

  public boolean isAttached() {
    return dbConnection != null;
  }

  public Connection getConnection() {
    return dbConnection;
  }

  Connection attachedConnection() throws NotAttachedException {
    if (dbConnection == null) {
      throw new NotAttachedException(NOT_ATTACHED);
    }
    return dbConnection;
  }

  public Collection<Role> getEnabledRoles() {
    return info.enabledRoleNamesHT.values();
  }

  /**
   * Attaches the session to conn, then disables and enables the dynamic roles, replaces the
   * external roles and writes the namespaces given. With sessionScope false, the enabled roles
   * that the session did not have are enabled for this attachment only.
   */
  void attach(Connection conn, String dispatcherSid, Collection<String> enabled, Collection<String> disabled,
              Collection<ExternalRole> externals, Collection<NamespaceValue> namespace, boolean sessionScope)
      throws SQLException, XSException {
    String by = getId() != null ? "sessionid" : "cookie";
    String key = getId() != null ? getId() : cookie;
    try (PreparedStatement stmt = Utils.prepare(conn, "SELECT sessionid, cookie, username, trusted FROM sys.xs$sessions WHERE "
                                                      + by + " = ?", key);
         ResultSet rs = stmt.executeQuery()) {
      if (!rs.next()) {
        throw new InvalidSessionException("no session with " + by + " " + key);
      }
      info.setKey(rs.getString(1));
      cookie = rs.getString(2);
      user = rs.getString(3);
      trusted = rs.getBoolean(4);
    }
    Utils.execute(conn, "MERGE INTO sys.xs$attached (db_session, sessionid) KEY (db_session) VALUES (SESSION_ID(), ?)", getId());
    dbConnection = conn;
    this.dispatcherSid = dispatcherSid;
    namespaces.clear();
    if (!sessionScope && enabled != null) {
      loadRoles();
      for (String role : enabled) {
        if (!info.enabledRoleNamesHT.containsKey(role)) {
          attachRoles.add(role);
        }
      }
    }
    apply(enabled, disabled, externals, namespace);
  }

  private void apply(Collection<String> enabled, Collection<String> disabled, Collection<ExternalRole> externals,
                     Collection<NamespaceValue> namespace) throws SQLException {
    if (disabled != null) {
      for (String role : disabled) {
        disableRole(role);
      }
    }
    if (externals != null) {
      Utils.execute(dbConnection, "DELETE FROM sys.dba_xs_session_roles WHERE sessionid = ? AND role NOT IN "
                                  + "(SELECT o.name FROM sys.xs$obj o, sys.xs$prin p WHERE o.id = p.prin# AND p.type = 2)", getId());
      for (ExternalRole role : externals) {
        enableRole(Utils.unquote(role.getName()));
      }
      info.setExternalRoles(externals);
    }
    if (enabled != null) {
      for (String role : enabled) {
        enableRole(role);
      }
    }
    if (namespace != null) {
      for (NamespaceValue value : namespace) {
        writeNamespace(dbConnection, value.getNamespace(), value.getAttributes());
      }
    }
    loadRoles();
  }

  private void enableRole(String role) throws SQLException {
    Utils.execute(dbConnection, "MERGE INTO sys.dba_xs_session_roles (sessionid, role) KEY (sessionid, role) VALUES (?, ?)", getId(), role);
  }

  private void disableRole(String role) throws SQLException {
    Utils.execute(dbConnection, "DELETE FROM sys.dba_xs_session_roles WHERE sessionid = ? AND role = ?", getId(), role);
  }

  private void loadRoles() throws SQLException {
    info.enabledRoleNamesHT.clear();
    for (String role : Utils.query(dbConnection, "SELECT role FROM sys.dba_xs_session_roles WHERE sessionid = ?", getId())) {
      info.enabledRoleNamesHT.put(role, new Role(role));
    }
  }

  /**
   * Ends the attachment without saving: the roles enabled for it alone are disabled and the
   * namespaces read on it are dropped.
   */
  void detach() throws SQLException {
    for (String role : attachRoles) {
      disableRole(role);
    }
    attachRoles.clear();
    Utils.execute(dbConnection, "DELETE FROM sys.xs$attached WHERE db_session = SESSION_ID()");
    dbConnection = null;
    namespaces.clear();
  }

  void assignUser(ExternalUser newUser, Collection<String> enabled, Collection<String> disabled, Collection<ExternalRole> externals,
                  Collection<NamespaceValue> namespace, Timestamp requestID) throws SQLException, XSException {
    String name = sessionUser(newUser);
    Utils.execute(attachedConnection(), "UPDATE sys.xs$sessions SET username = ? WHERE sessionid = ?", name, getId());
    user = name;
    apply(enabled, disabled, externals, namespace);
  }

  /**
   * Writes the modified namespaces to the database.
   */
  void save() throws SQLException, XSException {
    Connection conn = attachedConnection();
    for (Iterator<SessionNamespaceImpl> i = namespaces.values().iterator(); i.hasNext();) {
      SessionNamespaceImpl ns = i.next();
      if (ns.modified) {
        writeNamespace(conn, ns.getName(), ns.isDeleted() ? null : ns.getAttributes());
        ns.modified = false;
        if (ns.isDeleted()) {
          i.remove();
        }
      }
    }
  }

  /**
   * Replaces the namespace's rows with the attributes given, or deletes it when they are null.
   */
  void writeNamespace(Connection conn, String name, Collection<? extends AttributeValue> attributes) throws SQLException {
    Utils.execute(conn, "DELETE FROM sys.xs$session_ns WHERE sessionid = ? AND namespace = ?", getId(), name);
    if (attributes != null) {
      Utils.execute(conn, "INSERT INTO sys.xs$session_ns (sessionid, namespace) VALUES (?, ?)", getId(), name);
      for (AttributeValue attribute : attributes) {
        Utils.execute(conn, "INSERT INTO sys.xs$session_ns (sessionid, namespace, attribute, val) VALUES (?, ?, ?, ?)",
                      getId(), name, attribute.getName(), attribute.getValue());
      }
    }
  }

  /**
   * Returns the namespace as read on the attached connection, or null when the session has none
   * of that name.
   */
  public SessionNamespaceImpl getNamespace(String name) throws SQLException, XSException {
    SessionNamespaceImpl ns = namespaces.get(name);
    if (ns != null) {
      return ns;
    }
    List<String[]> rows = new ArrayList<String[]>();
    try (PreparedStatement stmt = Utils.prepare(attachedConnection(),
             "SELECT attribute_name, attribute_value FROM V$XS_SESSION_NS_ATTRIBUTES WHERE namespace_name = ?", name);
         ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        rows.add(new String[] {rs.getString(1), rs.getString(2)});
      }
    }
    if (rows.isEmpty()) {
      return null;
    }
    ns = new SessionNamespaceImpl(this, name, templateAcl(name));
    for (String[] row : rows) {
      if (row[0] != null) {
        ns.load(row[0], row[1]);
      }
    }
    namespaces.put(name, ns);
    return ns;
  }

  Collection<SessionNamespace> listNamespaces() {
    return new ArrayList<SessionNamespace>(namespaces.values());
  }

  SessionNamespaceImpl createNamespaceInternal(String name, boolean trustedCall) throws SQLException, XSException {
    SessionNamespaceImpl ns = getNamespace(name);
    if (ns != null && !ns.isDeleted()) {
      return ns;
    }
    ns = new SessionNamespaceImpl(this, name, templateAcl(name));
    checkPrivilege(ns, trustedCall, Constants.MODIFY_NAMESPACE);
    ns.modified = true;
    namespaces.put(name, ns);
    return ns;
  }

  void deleteNamespaceInternal(String name, boolean trustedCall) throws SQLException, XSException {
    SessionNamespaceImpl ns = getNamespace(name);
    if (ns == null) {
      throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION", new Object[] {name, "delete namespace"});
    }
    checkPrivilege(ns, trustedCall, Constants.MODIFY_NAMESPACE);
    ns.delete();
  }

  /**
   * The ACL of the namespace template of that name, if there is one.
   */
  private byte[] templateAcl(String name) throws SQLException, XSException {
    List<String> acl = Utils.query(attachedConnection(), "SELECT acl# FROM sys.xs$nstemplate WHERE name = ?", name);
    return acl.isEmpty() ? null : ByteBuffer.allocate(4).putInt(Integer.parseInt(acl.get(0))).array();
  }

  /**
   * An untrusted change of a namespace with an ACL needs the privilege from that ACL.
   */
  void checkPrivilege(SessionNamespaceImpl ns, boolean trustedCall, String privilege) throws SQLException, XSException {
    if (!trustedCall && ns.getACL() != null && !getPrivileges(ns.getACL()).contains(privilege)) {
      throw new AccessDeniedException(privilege + " on namespace " + ns.getName() + " is not granted to the session");
    }
  }

  /**
   * The privileges that the ACLs, given by their 4-byte ids end to end, grant to the session's
   * user or to one of its enabled roles.
   */
  public Collection<String> getPrivileges(byte[] acl) throws SQLException, XSException {
    Collection<String> privileges = new TreeSet<String>();
    IntBuffer ids = ByteBuffer.wrap(acl).asIntBuffer();
    while (ids.hasRemaining()) {
      privileges.addAll(Utils.query(attachedConnection(), "SELECT privilege FROM sys.xs$ace WHERE acl# = ? AND (principal = ? OR principal IN "
                                    + "(SELECT role FROM sys.dba_xs_session_roles WHERE sessionid = ?))", ids.get(), user, getId()));
    }
    return privileges;
  }
}
