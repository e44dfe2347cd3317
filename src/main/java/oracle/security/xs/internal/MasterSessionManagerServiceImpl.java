/*
 * Adapts an XSSessionManagerImpl to the MasterSessionManager API, where each
 * MasterSessionServiceImpl wraps one master Session and keeps slave sessions recorded per
 * connection. Create calls go straight to the session manager and wrap the result. Synchronize
 * calls attach the master on the given connection, store the role sets on the wrapper, optionally
 * assign a user and edit namespaces, reload every namespace, then detach or abort. Attach drops
 * any slave already recorded for the connection, and detach aborts and drops it. Internals cast
 * MasterSession to MasterSessionServiceImpl, so any other implementation fails with
 * ClassCastException.
 */
package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.InvalidSessionException;
import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.InvalidXSNamespaceException;
import oracle.security.xs.InvalidXSUserException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Session;
import oracle.security.xs.XSException;
import oracle.security.xs.XSSessionManager;
import oracle.security.xs.XSSessionManagerException;
import oracle.security.xs.integration.MasterSession;
import oracle.security.xs.integration.MasterSessionManager;

/**
 * Instances come only from the static factories because the constructor is private; each instance
 * holds one session-manager reference and the rest of its fields are static.
 */
public final class MasterSessionManagerServiceImpl extends MasterSessionManager {

  /**
   * Set once by the constructor; every operation below delegates to it.
   */
  private XSSessionManagerImpl sessionMgr = null;

  /**
   * Both limits are passed unchanged to each getSessionManager call in the two factories below.
   */
  private static final int CACHE_MAX_IDLE_TIME = 31;
  private static final int CACHE_MAX_SIZE = 5242880;
  /**
   * Severe entries are written here when a slave session's connection is found unusable while a
   * cookie or timeout is being passed on.
   */
  private static Logger logger = Logger.getLogger("oracle.security.xs.internal.MasterSessionManagerServiceImpl");
  /**
   * Loaded with the class in the default locale; validateInput looks up its error texts here by
   * key.
   */
  private static ResourceBundle m_msgBundle = ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg", Locale.getDefault());

  /**
   * Binds the session id as its only value and returns the names of that session's roles whose
   * principal row has type '2', joined to the object table by name and id.
   */
  private static final String enabledDRoleQuery = " select sr.role " + 
      " from sys.dba_xs_session_roles sr, sys.xs$obj o, sys.xs$prin p " + 
      " where sr.sessionid = ? and p.type ='2'        and sr.role = o.name and o.id = p.prin#";

  /**
   * Bound as the scope value when attachSession(conn, session, role) checks its single role.
   */
  public static final int REQUEST_SCOPE = 1;
  public static final int SESSION_SCOPE = 0;

  /**
   * Partial text: validateDynamicRoles appends an OR list of name placeholders and binds the scope
   * first. The trailing spaces keep the appended SQL tokens apart.
   */
  private static final String dynamicRoleValidationQuery = " select count(*)\n" +
                                                           " from sys.xs$prin prin, sys.xs$obj obj\n" + " where prin.type = 2 " +
                                                           " and  prin.prin# = obj.id " + " and prin.scope = ? ";

  /**
   * Constructor
   * @param sessionManager
   */
  private MasterSessionManagerServiceImpl(XSSessionManager sessionManager) {
    // A manager of any other class makes this cast throw ClassCastException.
    this.sessionMgr = (XSSessionManagerImpl) sessionManager;
  }

  /***************************************************************************
     * static
     **************************************************************************/

  public static synchronized MasterSessionManager getMasterSessionManager(DataSource dataSource) throws SQLException, XSException {

    // Synchronized on the class, so concurrent callers obtain managers one at a time. Any failure,
    // the cast included, is wrapped in XSException, and each call returns a new wrapper even if
    // the manager is shared.
    try {
      XSSessionManagerImpl sm = (XSSessionManagerImpl) XSSessionManagerImpl.getSessionManager(dataSource, CACHE_MAX_IDLE_TIME, CACHE_MAX_SIZE);
      return new MasterSessionManagerServiceImpl(sm);
    } catch (Exception e) {
      throw new XSException("Error init session manager", e);
    }
  }

  public static synchronized MasterSessionManager getMasterSessionManager(Connection conn) throws SQLException, XSException {

    // Same as the DataSource variant, but the manager is obtained from a single connection.
    try {
      XSSessionManagerImpl sm = (XSSessionManagerImpl) XSSessionManagerImpl.getSessionManager(conn, CACHE_MAX_IDLE_TIME, CACHE_MAX_SIZE);
      return new MasterSessionManagerServiceImpl(sm);
    } catch (Exception e) {
      throw new XSException("Error init session manager", e);
    }
  }

  /***************************************************************************
   * Creating Session and Namespaces
   **************************************************************************/

  @Override
  public MasterSession createAnonymousSession(Connection conn, String cookie, Collection<NamespaceValue> namespace) throws SQLException,
                                                                                                                          XSException {

    // False selects the manager's plain createAnonymousSession path.
    return createAnonymousMasterSession(conn, cookie, namespace, false);
  }

  public MasterSession createAnonymousSessionTrusted(Connection conn, String cookie,
                                                     Collection<NamespaceValue> namespace) throws SQLException, XSException {

    // True selects createAnonymousSessionTrusted.
    return createAnonymousMasterSession(conn, cookie, namespace, true);
  }

  @Override
  public MasterSession createSession(Connection conn, ExternalUser user, String cookie,
                                     Collection<NamespaceValue> namespace) throws SQLException, XSException {

    // False selects the manager's plain createSession path.
    return createMasterSession(conn, user, cookie, namespace, false);

  }

  public MasterSession createSessionTrusted(Connection conn, ExternalUser user, String cookie,
                                            Collection<NamespaceValue> namespace) throws SQLException, XSException {

    // True selects createSessionTrusted.
    return createMasterSession(conn, user, cookie, namespace, true);
  }

  public void synchronizeSession(Connection conn, MasterSession session) throws SQLException, XSException {

    // Fails fast on a null connection or session, before any cast.
    validateInput(conn, session);
    // Resynchronizes using the role and namespace sets already stored on the wrapper, with no user
    // and no request id.
    synchronizeMasterSession(conn, session);
  }

  @Override
  public void synchronizeSession(Connection conn, MasterSession session, ExternalUser user, Collection<String> enabledDynamicRoles,
                                 Collection<String> disabledDynamicRoles, Collection<ExternalRole> staticRoles,
                                 Collection<NamespaceValue> namespace, Timestamp requestID) throws SQLException, XSException {

    validateInput(conn, session);
    // Replaces the stored role sets with the ones given and may assign the user to an anonymous
    // master session.
    synchronizeMasterSession(conn, session, user, enabledDynamicRoles, disabledDynamicRoles, staticRoles, namespace, requestID);
  }

  @Override
  public MasterSession synchronizeSessionByCookie(Connection conn, String cookie, ExternalUser user,
                                                  Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                                  Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace,
                                                  Timestamp requestID) throws SQLException, XSException {
    // The new wrapper gets a null session id here, so no cached roles are copied into it.
    return synchronizeMasterSessionByCookieSID(conn, cookie, null, user, enabledDynamicRoles, disabledDynamicRoles, staticRoles,
                                               namespace, requestID);
  }

  public MasterSession synchronizeSessionByID(Connection conn, String sessionID, ExternalUser user,
                                              Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                              Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace,
                                              Timestamp requestID) throws SQLException, XSException {
    // Cached roles are looked up by the id before synchronizing; the cookie passed on is null.
    return synchronizeMasterSessionByCookieSID(conn, null, sessionID, user, enabledDynamicRoles, disabledDynamicRoles, staticRoles,
                                               namespace, requestID);
  }

  @Override
  public void attachSession(Connection conn, MasterSession session) throws SQLException, XSException {

    validateInput(conn, session);
    // Inputs are checked here; the package-private path below does not check them again.
    attachByMasterSession(conn, session);
  }

  void attachByMasterSession(Connection conn, MasterSession session) throws SQLException, AccessDeniedException,
                                                                            InvalidSessionException, XSException,
                                                                            InvalidXSNamespaceException {

    // The internal call returns the attached slave session, which is discarded here.
    attachByMasterSessionInternal(conn, session);
  }


  Session attachByMasterSessionInternal(Connection conn, MasterSession session) throws SQLException, AccessDeniedException,
                                                                            InvalidSessionException, XSException,
                                                                            InvalidXSNamespaceException {
    // The cast runs first, so a foreign MasterSession type fails before any database work.
    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) session;
    
    // Remove the previous slave session of this connection
    Session s = masterSessionImpl.getSession(conn);
    if (s != null) {
      masterSessionImpl.removeSession(s);
    }      
    // This method does not add the new slave to the wrapper; it returns it to its caller.
    return sessionMgr.attachByMasterSessionInternal(conn, session);
  }

  @Override
  public void detachSession(Connection conn, MasterSession session) throws SQLException, XSException {

    validateInput(conn, session);
    // Only the slave recorded for this connection is affected; the master session is left alone.
    detachFromMasterSession(conn, session);
  }

  void detachFromMasterSession(Connection conn, MasterSession session) throws SQLException, AccessDeniedException, XSException {

    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) session;
    // Nothing happens when no slave is recorded for the connection. The abort runs before removal,
    // so if it throws, the slave stays recorded.
    Session s = masterSessionImpl.getSession(conn);
    if (s != null) {
      sessionMgr.abortSession(s);
      masterSessionImpl.removeSession(s);
    }
  }

  @Override
  public void destroySession(Connection conn, MasterSession session) throws SQLException, XSException {

    validateInput(conn, session);
    // Destroys the master session through the session manager; slave records on the wrapper are
    // not cleared here.
    destroyMasterSession(conn, session);
  }

  private void validateInput(Connection conn, MasterSession session) throws XSException {
    // The connection is checked first, so when both are null the error reports the connection.
    if (conn == null)
      throw new XSException(m_msgBundle.getString("INVALID_JDBC_CONN"));

    if (session == null)
      throw new InvalidSessionException(m_msgBundle.getString("NULL_SESSION"));
  }

  /**
   * Attaches the master on conn with the roles and namespace values stored on the wrapper and a
   * null request id; setCookie and setInactivityTimeout detach it again after their update.
   */
  private void attachMasterSession(Connection conn, MasterSession session) throws XSException, SQLException {
    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) session;
    sessionMgr.attachSession(conn, masterSessionImpl.getMasterSession(), masterSessionImpl.getEnabledDynamicRoles(),
                             masterSessionImpl.getDisabledDynamicRoles(), masterSessionImpl.getExternalRoles(),
                             masterSessionImpl.getNamespaceValue(), null);
  }

  /**
   * Updates the cookie on the master while it is attached, then on each recorded slave whose
   * connection still checks as good; slaves that fail the check are only logged. No null checks
   * run here.
   */
  public void setCookie(Connection conn, MasterSession masterSession, String cookie) throws XSException {
    try {
      attachMasterSession(conn, masterSession);
      sessionMgr.setCookie(((MasterSessionServiceImpl) masterSession).getMasterSession(), cookie);
      sessionMgr.detachSession(((MasterSessionServiceImpl) masterSession).getMasterSession());

      for (Session slave : ((MasterSessionServiceImpl) masterSession).sessions) {
        if (MasterSessionServiceImpl.isSessionConnectionGood(slave)) {
          sessionMgr.setCookie(slave, cookie);
        } else {
          logger.log(Level.SEVERE, "stale slave sessions in " + slave.getId());
        }
      }
    } catch (SQLException sqle) {
      // Only SQLException is wrapped; XSException and its subtypes from the manager pass through
      // unchanged.
      throw new XSException(sqle);
    }
  }

  /**
   * Same attach, update, detach and propagate order as setCookie, applied to the inactivity
   * timeout value.
   */
  public void setInactivityTimeout(Connection conn, MasterSession masterSession, int inactivityTimeout) throws XSException {
    try {
      attachMasterSession(conn, masterSession);
      sessionMgr.setInactivityTimeout(((MasterSessionServiceImpl) masterSession).getMasterSession(), inactivityTimeout);
      sessionMgr.detachSession(((MasterSessionServiceImpl) masterSession).getMasterSession());
      for (Session slave : ((MasterSessionServiceImpl) masterSession).sessions) {
        if (MasterSessionServiceImpl.isSessionConnectionGood(slave)) {
          sessionMgr.setInactivityTimeout(slave, inactivityTimeout);
        } else {
          logger.log(Level.SEVERE, "stale slave sessions in " + slave.getId());
        }
      }
    } catch (SQLException sqle) {
      throw new XSException(sqle);
    }
  }

  /**************************************************************************
   * Creating Namespace interface
   **************************************************************************/
  public void createNamespace(Connection conn, MasterSession session, String nsName) throws SQLException, XSException {
    // These four namespace methods check their inputs, then hand the work to the wrapper's
    // internal methods with true as the final flag.
    validateInput(conn, session);
    ((MasterSessionServiceImpl) session).createNamespaceInternal(conn, nsName, true);
  }

  public void deleteNamespace(Connection conn, MasterSession session, String nsName) throws SQLException, XSException {
    validateInput(conn, session);
    ((MasterSessionServiceImpl) session).deleteNamespaceInternal(conn, nsName, true);
  }

  public void setNamespaceAttribute(Connection conn, MasterSession session, String nsName, String attrName,
                                    String attrValue) throws SQLException, XSException {
    validateInput(conn, session);
    ((MasterSessionServiceImpl) session).setNamespaceAttributeInternal(conn, nsName, attrName, attrValue, true);
  }

  public void deleteNamespaceAttribute(Connection conn, MasterSession session, String nsName,
                                       String attrName) throws SQLException, XSException {
    validateInput(conn, session);
    ((MasterSessionServiceImpl) session).deleteNamespaceAttributeInternal(conn, nsName, attrName, true);
  }

  // Fetches every namespace present in the attached session
  void fetchAllNS(SessionImpl sess) throws SQLException, AccessDeniedException, XSException, InvalidSessionException,
                                           InvalidXSNamespaceException, NotAttachedException {
    // Names are collected and the statement closed before getNamespace runs, so no result set is
    // open on the connection while namespaces load.
    List<String> nsName = new ArrayList<String>();
    // The view is read on the session's own connection, so it lists the namespaces of the session
    // currently attached there. Closing the statement also closes its result set.
    Statement stmt = sess.getConnection().createStatement();
    try {
      ResultSet nsResultSet = stmt.executeQuery("SELECT NAMESPACE_NAME from V$XS_SESSION_NS_ATTRIBUTES");

      while (nsResultSet.next()) {
        nsName.add(nsResultSet.getString("NAMESPACE_NAME"));
      }
      nsResultSet.close();
    } finally {
      stmt.close();
    }

    for(String s : nsName)
    {
      // Called only for its effect on the session; the return value is ignored. A name that
      // appears in several rows is requested once for each row.
      sess.getNamespace(s);
    }
  }

  /***************************************************************************
   * Connection Management Internals
   **************************************************************************/

  void synchronizeMasterSessionInternal(Connection conn, MasterSession session, ExternalUser user,
                                        Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                        Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace,
                                        String createNamespaceName,
                                        String createAttrName,
                                        String createAttrValue,
                                        String deleteNamespaceName, String deleteAttrName,
                                        
                                        Timestamp requestID, boolean isTrusted) throws SQLException, AccessDeniedException,
                                                                          InvalidSessionException, XSException,
                                                                          InvalidXSNamespaceException {

    // Becomes true only when the namespace to delete is missing; it decides between abort and
    // detach in the finally block.
    boolean abort = false;
    // Works on the master session itself, not on a per-connection slave.
    SessionImpl sess = (SessionImpl)((MasterSessionServiceImpl) session).getMasterSession();     
    
    try {
      // requestID is used only here and by assignUser; if the attach throws, the wrapper keeps its
      // earlier role sets.
      sessionMgr.attachSession(conn, sess, enabledDynamicRoles, disabledDynamicRoles, staticRoles, namespace, requestID);

      // Roles are stored only after a successful attach
      ((MasterSessionServiceImpl) session).setEnabledDynamicRoles(enabledDynamicRoles);
      ((MasterSessionServiceImpl) session).setDisabledDynamicRoles(disabledDynamicRoles);
      ((MasterSessionServiceImpl) session).setExternalRoles(staticRoles);
     
      // An anonymous session gets the incoming real user assigned
      if(user != null && sess.isAnonymous() && !user.isAnonymous())
      {
        ((MasterSessionServiceImpl) session).clearSessions();
        // Slave records are cleared before the user is assigned, and assignUser gets the same
        // roles and namespaces already used for the attach. A null user, an already named master
        // or an anonymous user skips this block.
        sess.assignUser(user, enabledDynamicRoles, disabledDynamicRoles, staticRoles, namespace, requestID);
      }

      // Utils.isNull decides each optional step; a namespace that getNamespace cannot find is
      // created first.
      if (!Utils.isNull(createNamespaceName))
      {
        SessionNamespaceImpl ns = sess.getNamespace(createNamespaceName);

        if (ns == null)
        {
          ns = sess.createNamespaceInternal(createNamespaceName, isTrusted);
        }
        
        // Set the attribute, creating it if it does not exist yet
        if (!Utils.isNull(createAttrName) && !Utils.isNull(createAttrValue))
        {
          // For example, with createNamespaceName "ns1" and createAttrName "a", if
          // setAttributeInternal throws InvalidXSAttributeException, createAttributeInternal adds
          // "a" with the given value and a null third argument.
          try
          {
            ns.setAttributeInternal(createAttrName, createAttrValue, isTrusted);
          }
          catch(InvalidXSAttributeException xsae)
          {
            ns.createAttributeInternal(createAttrName, createAttrValue, null, isTrusted);
          }
        }
      }
      
      if (!Utils.isNull(deleteNamespaceName))
      {
       // Checked before any delete, so a missing namespace raises XSException with its name and
       // the operation text as arguments.
       if (sess.getNamespace(deleteNamespaceName) == null)
       {
         // Set before throwing so the finally block aborts the session instead of detaching it.
         abort = true;
         throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION", new Object[] {deleteNamespaceName, "delete attribute"});
       }
       
       // With an attribute name only that attribute is deleted; without one the whole namespace is
       // deleted.
       if (!Utils.isNull(deleteAttrName))
       {
         sess.getNamespace(deleteNamespaceName).deleteAttributeInternal(deleteAttrName, isTrusted);
       }
       else
       {
         sess.deleteNamespaceInternal(deleteNamespaceName, isTrusted);
       }
      }
      
      // Reloads every namespace after the edits so copyNamespace sees the session's current state;
      // setSynced(true) is reached only if no earlier step threw.
      fetchAllNS(sess);
      ((MasterSessionServiceImpl)session).copyNamespace(); 
      
      ((MasterSessionServiceImpl)session).setSynced(true);
    }
    finally {
      // If the master's connection no longer checks as good, neither detach nor abort is tried and
      // any exception from the try block propagates unchanged.
      if (MasterSessionServiceImpl.isSessionConnectionGood(sess))
      {
        if (abort)
        {
          sessionMgr.abortSession(sess);
        }
        else
        {
          sessionMgr.detachSession(sess);
        }
      }
    }
  }

  void synchronizeMasterSession(Connection conn, MasterSession masterSessionIfce, ExternalUser user,
                                Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace, Timestamp requestID)
      throws SQLException, AccessDeniedException, InvalidSessionException, XSException, InvalidXSNamespaceException {

    // Passes null for all five namespace edit names, so only the attach, role storing, optional
    // user assignment and namespace reload run; the true flag is read only by the skipped
    // namespace edits.
    synchronizeMasterSessionInternal(conn, masterSessionIfce, user, enabledDynamicRoles, disabledDynamicRoles, staticRoles, namespace, null, null, null, null, null, requestID, true);
  }

  void synchronizeMasterSession(Connection conn, MasterSession masterSessionIfce) throws SQLException, AccessDeniedException,
                                                                                         InvalidSessionException, XSException,
                                                                                         InvalidXSNamespaceException {
    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) masterSessionIfce;
    // A null user means no user assignment, and the request id passed on is null.
    synchronizeMasterSession(conn, masterSessionIfce, null, masterSessionImpl.getEnabledDynamicRoles(),
                             masterSessionImpl.getDisabledDynamicRoles(), masterSessionImpl.getExternalRoles(),
                             masterSessionImpl.getNamespaceValue(), null);
  }

  MasterSession synchronizeMasterSessionByCookieSID(Connection conn, String cookie, String sessionID, ExternalUser user,
                                                    Collection<String> enabledDynamicRoles, Collection<String> disabledDynamicRoles,
                                                    Collection<ExternalRole> staticRoles, Collection<NamespaceValue> namespace,
                                                    Timestamp requestID) throws SQLException, AccessDeniedException, XSException {

    // Always a new wrapper, built from the id and cookie, either of which may be null.
    MasterSessionServiceImpl sess = new MasterSessionServiceImpl(sessionID, cookie);
    
    // Seed the new master session with roles cached for this session ID
    SessionInfo cachedInfo = null;       
    // Only the id path consults the cache here, so getSessionFromCache is reached with a non-null
    // id and takes its first branch.
    if (sessionID != null)
    {
      cachedInfo = getSessionFromCache(sessionID, cookie);
    }
    
    // Cached roles go into the new master's SessionInfo before the attach, so the synchronize
    // below starts from them.
    if (cachedInfo != null)
    {
      ((SessionImpl) sess.getMasterSession()).getSessionInfo().copyCachedRoles(cachedInfo);
    }
    
    synchronizeMasterSession(conn, sess, user, enabledDynamicRoles, disabledDynamicRoles,
                             staticRoles, namespace, requestID);
    
    return sess;
  }

  /**
   * Prefers the session id; with only a cookie, the cookie cache maps it to a value that is turned
   * into a String and used as the id. Returns null when both are null.
   */
  private SessionInfo getSessionFromCache(String sessionID, String cookie) throws XSSessionManagerException {
    if (sessionID != null)
    {
      return sessionMgr.getSessionFromCache(sessionID);
    }
    if (cookie != null)
    {
      return sessionMgr.getSessionFromCache(new String(sessionMgr.getCacheManager().getFromCookieCache(cookie)));
    }
    return null;
  }

  /***************************************************************************
   * Master Session Creation Internals
   **************************************************************************/

  public MasterSession createAnonymousMasterSession(Connection conn, String cookie, Collection<NamespaceValue> namespace,
                                                    boolean verifyParams) throws InvalidXSUserException, AccessDeniedException,
                                                                                 SQLException, XSException,
                                                                                 InvalidXSNamespaceException {

    // The flag only picks which manager create call runs; the resulting session becomes the master
    // of a new wrapper.
    Session sess = null;
    if (verifyParams) {
      sess = sessionMgr.createAnonymousSessionTrusted(conn, cookie, namespace);
    } else {
      sess = sessionMgr.createAnonymousSession(conn, cookie, namespace);
    }
    return new MasterSessionServiceImpl(sess);
  }

  public MasterSession createMasterSession(Connection conn, ExternalUser user, String cookie,
                                           Collection<NamespaceValue> namespace, boolean verifyParams) throws InvalidXSUserException,
                                                                                                              AccessDeniedException,
                                                                                                              SQLException, XSException,
                                                                                                              InvalidXSNamespaceException {
    // Same selection as the anonymous variant, with the user passed to either create call.
    Session sess = null;
    if (verifyParams) {
      sess = sessionMgr.createSessionTrusted(conn, user, cookie, namespace);
    } else {
      sess = sessionMgr.createSession(conn, user, cookie, namespace);
    }
    return new MasterSessionServiceImpl(sess);
  }


  void destroyMasterSession(Connection conn, MasterSession session) throws SQLException, XSException, AccessDeniedException {
    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) session;
    // Destroys the master session on the given connection.
    sessionMgr.destroySession(conn, masterSessionImpl.getMasterSession());
  }

  /***************************************************************************
   * Role Management
   **************************************************************************/

  public Collection<String> queryEnabledDynamicRoles(String sessionId) throws XSException 
  {
    // Borrows a connection from the cache manager rather than using a caller's, so no session
    // needs to be attached. For session id S the query binds S once and adds one name per row; an
    // id with no rows yields an empty list, never null.
    Connection sessionMgrConn = null;
    PreparedStatement enabledDRoleStatement = null;
    ResultSet enabledDRoleSet = null;
    Collection<String> dRoles = new ArrayList<String>();
    try
    {
     
      sessionMgrConn = this.sessionMgr.getCacheManager().getConnection();
      enabledDRoleStatement = sessionMgrConn.prepareStatement(enabledDRoleQuery);
      enabledDRoleStatement.setString(1, sessionId);
      enabledDRoleSet = enabledDRoleStatement.executeQuery();
      while (enabledDRoleSet.next())
      {
        dRoles.add(enabledDRoleSet.getString(1));
      }
    }
    catch(SQLException sqle)
    {
      // Only SQL failures are converted; the result set, statement and connection are still
      // released in the finally block.
      throw new XSException(sqle);
    }
    finally
    {
      if (enabledDRoleSet != null)
      {
        try { enabledDRoleSet.close(); } catch(Exception ex){}
      }
      if (enabledDRoleStatement != null)
      {
        try { enabledDRoleStatement.close(); } catch(Exception ex){}
      }
      // Close errors are swallowed so they cannot hide the primary exception or replace the
      // result.
      try
      {
        sessionMgr.getCacheManager().closeConnection(sessionMgrConn);
      }
      catch(Exception ex)
      {
        
      }
    }
    
    return dRoles;
  }
  
  /**
   * Attach to a previously created session, additionally enabling the given
   * dynamic role
   * 
   * @param conn JDBC connection to attach on
   * @param session master session
   * @param dynamicRoleName dynamic role to enable
   */
  //TODO the enabled role kept nowhere to be used for request-check
  public void attachSession(Connection conn, MasterSession session, String dynamicRoleName) throws SQLException, AccessDeniedException,
                                                            InvalidSessionException, XSException, InvalidXSNamespaceException {

    // Inputs are checked first, then the role must exist with request scope, and only after that
    // is this connection's slave replaced.
    validateInput(conn, session);
        
    MasterSessionServiceImpl masterSessionImpl = (MasterSessionServiceImpl) session;
    
    // Validate the role against the request scope on a manager connection
    OracleConnection mgrConn = null;
    try
    {
     // Validation uses a manager connection, not conn, so no session needs to be attached on conn;
     // the connection is returned even when validation throws.
     mgrConn = sessionMgr.getCacheManager().getConnection();     
     
     // A null role name is bound as null, which matches no row, so the count is 0 instead of 1 and
     // ORA-46055 is raised.
     validateDynamicRoles(mgrConn, dynamicRoleName, REQUEST_SCOPE);
    }
    finally
    {
      try
      {
        sessionMgr.getCacheManager().closeConnection(mgrConn);
      }
      catch(Exception ex)
      {
        
      }
    }
    
    // Remove the previous slave session of this connection
    Session s = masterSessionImpl.getSession(conn);
    if (s != null) {
      masterSessionImpl.removeSession(s);
    }

    // Built as a copy, so appending the requested role leaves the wrapper's stored enabled roles
    // unchanged; the new role comes last.
    LinkedList<String> enabledDRoles = new LinkedList<String>();
    if (masterSessionImpl.getEnabledDynamicRoles() != null) {
      enabledDRoles.addAll(masterSessionImpl.getEnabledDynamicRoles());
    }
    if (dynamicRoleName != null) {
      enabledDRoles.addLast(dynamicRoleName);
    }
    // The new slave is attached by the wrapper's cookie and id with a null request id and false as
    // the last flag, then recorded on the wrapper.
    masterSessionImpl.addSession(sessionMgr.attachSessionByCookieSID(conn,
            masterSessionImpl.getCookie(), masterSessionImpl.getId(),
        enabledDRoles, masterSessionImpl.getDisabledDynamicRoles(), masterSessionImpl.getExternalRoles(),
        masterSessionImpl.getNamespaceValue(),
        null /*requestID*/,
        false));
  }
  
  /**
   * Validate a collection of Roles
   * 
   * @param roleNames dynamic role names
   * @param scope
   */
  public void validateDynamicRoles(Connection conn, Collection<String> roleNames, int scope) throws SQLException {
    int nRoleWithMatchingScope = 0;
    PreparedStatement stmtValidateRole = null;
    ResultSet rs = null;

    // An empty collection is rejected before any SQL runs.
    if(roleNames.size() < 1)
    {
      throw new SQLException("ORA-46055: invalid role specified");
    }
    
    try {

      // For roles ["A","B"] the text ends "prin.scope = ? and (  obj.name = ? or obj.name = ? ) ",
      // and scope, "A" and "B" bind to parameters 1, 2 and 3.
      StringBuffer buff = new StringBuffer(dynamicRoleValidationQuery);
      buff.append("and ( ");

      for(int i = 0; i < roleNames.size(); ++i)
      {
        if(i == 0)
        {
          buff.append(" obj.name = ?");
        }
        else
        {
          buff.append(" or obj.name = ?");
        }
      }
      
      buff.append(" ) ");
      
      stmtValidateRole = conn.prepareStatement(buff.toString());

      stmtValidateRole.setInt(1, scope);
      int i = 2;
      for(String name : roleNames)
      {
        stmtValidateRole.setString(i, name);
        ++i;
      }

      rs = stmtValidateRole.executeQuery();
      // count(*) without grouping returns one row, so the loop keeps that single count.
      while (rs.next()) {
        nRoleWithMatchingScope = rs.getInt(1);
      }

    } finally {
      if (rs != null)
        rs.close();
      if (stmtValidateRole != null)
        stmtValidateRole.close();
    }

    // Every name must match a principal of the given scope. A name listed twice matches the same
    // rows once, so the count falls short and the check fails.
    if (nRoleWithMatchingScope != roleNames.size()) {
      throw new SQLException("ORA-46055: invalid role specified");
    }
  }

  /**
   * Validate dynamic role
   * 
   * @param dynamicRoleName
   * @param scope
   */
  public void validateDynamicRoles(Connection conn, String dynamicRoleName, int scope) throws SQLException {
    
    // Wraps the single name so it follows the same query path and error.
    Collection<String> roleNames = new ArrayList<String>();
    roleNames.add(dynamicRoleName);

    validateDynamicRoles(conn, roleNames, scope);
  }
  
  /**
   * Compares the given external roles with those of the master session
   */
  public boolean compareRoles(MasterSession masterSession, Set<ExternalRole> externalRoles) throws XSException
  {
    // The comparison rule lives in the wrapper; this only casts and delegates.
    return ((MasterSessionServiceImpl) masterSession).compareRoles(externalRoles);
  }
  /**
   * Destroys the underlying session manager
   */
  public void destroy() throws SQLException, XSException {
    // Every later call on this wrapper delegates to the destroyed manager.
    sessionMgr.destroy();
  }

  XSSessionManager getSessionManager()
  {
    // Returned as the XSSessionManager interface for package code that needs the manager.
    return this.sessionMgr;
  }

}
