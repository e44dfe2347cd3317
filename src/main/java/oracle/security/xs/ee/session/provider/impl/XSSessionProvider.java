/*
 * Binds database application sessions to JDBC connections on behalf of the current thread's user.
 * getProvider reads a dispatcher credential from the credential store and copies the database URL
 * from the application datasource. It then builds a cached OracleDataSource, creates the session
 * manager on it, validates any configured dynamic roles and checks the identity provider setting.
 * setupSession must run before the other operations: it finds, synchronizes or creates the session
 * for a cookie and binds it in SessionHolder. Every other operation except attachSessionPrivileged
 * then takes that bound session, checks it against the identity provider through assertSession,
 * and delegates to the session or manager.
 */
package oracle.security.xs.ee.session.provider.impl;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.pool.OracleDataSource;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.JpsServiceLocator;
import oracle.security.jps.service.ServiceLocator;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.XSException;
import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.NamespaceNotFoundException;
import oracle.security.xs.ee.session.SessionCodePermission;
import oracle.security.xs.ee.session.provider.SessionProvider;
import oracle.security.xs.integration.MasterSession;
import oracle.security.xs.integration.MasterSessionManager;
import oracle.security.xs.internal.MasterSessionManagerServiceImpl;

@SuppressWarnings("deprecation")
public final class XSSessionProvider implements SessionProvider
{
  /**
   * The params map given to getProvider; setupSession reads the application datasource JNDI name
   * from it on each call.
   */
  private Map m_config = null;

  //sessions cached by cookie
  private Map<String, MasterSession> sessionMap;
  
  /**
   * Always an OpssIdentityProvider once getProvider returns; it supplies the user and roles used
   * for session creation, synchronization and assertSession.
   */
  private IdentityProvider idProvider = null;
  
  /**
   * Built on the dispatcher datasource; several methods cast it to MasterSessionManagerServiceImpl
   * to reach calls beyond the MasterSessionManager interface.
   */
  private MasterSessionManager sessionManager = null;
  
  //stored parsed DRoles during init phase of session provider
  private Collection<String> parsedDRoles = new ArrayList<String> ();

  /**
   * Keys looked up in the params map passed to getProvider; each *_DEFAULT value is used when its
   * key is absent.
   */
  public static final String APPLICATION_DS_KEY = "application.datasource";
  public static final String DISPATCHER_ID_KEY = "dispatcher.id";
  /**
   * Credential store map that holds the dispatcher credential; the key inside it comes from
   * dispatcher.pwd.key, falling back to "default".
   */
  public static final String DISPATCHER_PWD_MAP_DEFINED = "oracle.rdbms.ras";
  public static final String DISPATCHER_PWD_KEY_KEY = "dispatcher.pwd.key";
  public static final String DISPATCHER_PWD_KEY_DEFAULT = "default";
  public static final String DISPATCHER_POOL_MIN_KEY = "dispatcher.pool.min";
  /**
   * Pool limits are kept as strings because they are copied straight into connection cache
   * Properties.
   */
  public static final String DISPATCHER_POOL_MIN_DEFAULT = "1";
  public static final String DISPATCHER_POOL_MAX_KEY = "dispatcher.pool.max";
  public static final String DISPATCHER_POOL_MAX_DEFAULT = "3";
  public static final String DYNAMIC_ROLES_KEY = "dynamic.roles";
  public static final String IDENTITY_PROVIDER_KEY = "identity.provider";
  /**
   * The only value accepted for identity.provider; any other non-null value makes getProvider
   * throw.
   */
  public static final String IDENTITY_PROVIDER_DEFAULT = "jps";
  
  /**
   * A ConcurrentHashMap backs the cache, so removing an absent cookie does nothing, while a null
   * cookie throws NullPointerException.
   */
  void removeFromSessionCache(String cookie)
  {
	  sessionMap.remove(cookie);
  }
  
  /**
   * Private, so instances come only from getProvider, which fills in the remaining fields.
   */
  private XSSessionProvider()
  {
	  sessionMap = new ConcurrentHashMap<String, MasterSession>();
  }
  
  /**
   * Builds and configures a provider in a fixed order: credential, URL, pool, session manager,
   * dynamic roles, then identity provider. Any failure throws, so no provider is returned without
   * a session manager. Being static synchronized, concurrent calls build their providers one at a
   * time.
   */
  public static synchronized SessionProvider getProvider (Map params) throws JpsException, PrivilegedActionException,
		  																	SQLException, ApplicationSessionException
  {
	XSSessionProvider sp = new XSSessionProvider ();

    OracleDataSource ds = new OracleDataSource ();
    Connection c = null;
    PasswordCredential cred = null;
    ServiceLocator locator = null;

    locator = JpsServiceLocator.getServiceLocator ();
    // With no dispatcher.pwd.key in params, the credential is read under key "default" in map
    // "oracle.rdbms.ras".
    final String key = ((String) params.getOrDefault(DISPATCHER_PWD_KEY_KEY, DISPATCHER_PWD_KEY_DEFAULT));
    CredentialStore store = 
      locator.lookup(CredentialStore.class);
    cred = 
      store.getCredential(DISPATCHER_PWD_MAP_DEFINED, key);
    if (cred == null) {
      XSSessionUtil.error
        ("CredentialAction.run, cannot find credential in CSF store. " + 
         " map=" + DISPATCHER_PWD_MAP_DEFINED + ", key=" + 
         key);
    } else {
      XSSessionUtil.info
        ("CredentialAction.run, find credential in CSF store. " + 
         " map=" + DISPATCHER_PWD_MAP_DEFINED + ", key=" + 
         key);
    }

    // The credential holds the password as a char array, and OracleDataSource.setPassword takes a
    // String.
    String password = new String (cred.getPassword ());
    ds.setUser (cred.getName ());
    ds.setPassword (password);

    String url = null;
    try
    {
      // This application connection is opened only to read its URL and is closed in finally. The
      // dispatcher pool therefore targets the same database but logs in with the dispatcher
      // credential.
      c = XSSessionUtil.getConnection((String) params.get(APPLICATION_DS_KEY));
      url = c.getMetaData().getURL();
    }
    finally
    {
      if (c != null)
        c.close ();
    }

    ds.setURL (url);
    
    // MinLimit and MaxLimit come from params, or from the declared defaults when a key is absent.
    ds.setConnectionCachingEnabled (true);
    Properties cacheProps = new Properties ();
    // Values are cast to String, so a non-String value under a pool key fails with
    // ClassCastException. An empty params map gives MinLimit "1" and MaxLimit "3".
    cacheProps.setProperty ("MinLimit", 
                   (String) params.getOrDefault(DISPATCHER_POOL_MIN_KEY, DISPATCHER_POOL_MIN_DEFAULT));
    cacheProps.setProperty ("MaxLimit", 
                   (String) params.getOrDefault(DISPATCHER_POOL_MAX_KEY, DISPATCHER_POOL_MAX_DEFAULT));
    ds.setConnectionCacheProperties (cacheProps);

    XSSessionUtil.debug("XSSessionFilter.getProvider, initializing XS session manager.");
    // Failures here are logged and thrown, so no provider is returned without a session manager.
    try
    {
      // Getting the manager from the configured pool makes it use dispatcher credentials for its
      // own database work.
      sp.sessionManager = MasterSessionManagerServiceImpl.getMasterSessionManager (ds);      
    }
    catch(NoSuchMethodError ee)
    {
      // NoSuchMethodError is an Error rather than an Exception, so it needs its own catch; a
      // missing method points to a mismatched JDBC driver.
      XSSessionUtil.error("Fail to initialize RAS session manager due to method missing.");
      XSSessionUtil.error("Please check jdbc driver, make sure a correct version is being used.");
      throw new ApplicationSessionException(ee);
    }
    catch(Exception e)    
    {
      XSSessionUtil.error("XSSessionFilter.getProvider, initializing XS session manager error.", e);
      throw new ApplicationSessionException(e);
    }
    XSSessionUtil.debug("XSSessionFilter.getProvider, initializing XS session manager done.");
    
    // The value is comma separated, for example "r1,r2" gives [r1, r2]. The roles are validated in
    // session scope on a pool connection before being stored, and an invalid role makes
    // getProvider fail.
    String droles = (String) params.get(DYNAMIC_ROLES_KEY);
    if (droles != null)
    {
      Collection<String> roles = XSSessionUtil.parseDynamicRoles(droles);
      c = ds.getConnection();
      try
      {
        ((MasterSessionManagerServiceImpl)sp.sessionManager).validateDynamicRoles(c, roles, MasterSessionManagerServiceImpl.SESSION_SCOPE);
      }
      finally
      {
        c.close ();
      }
      
      // Without dynamic.roles this stays an empty list, so later synchronizations pass no dynamic
      // roles to enable.
      sp.parsedDRoles = roles; 
    }
    
    sp.m_config = params;
    
    //set identity provider
    String idpr = (String) params.get(IDENTITY_PROVIDER_KEY);
    
    // Both a null value and "jps" fall through to the same OpssIdentityProvider.
    if (idpr != null && !IDENTITY_PROVIDER_DEFAULT.equals(idpr))
    {
      throw new ApplicationSessionException("not supported identity provider");
    }
    sp.idProvider = new OpssIdentityProvider ();
    
	return sp;
  }
  
  /**
   * Confirms that the bound session still belongs to the current subject. The session user is
   * wrapped in double quotes before comparison, so user abc matches only a UUID of "abc" including
   * the quotes. The manager must then report the session roles equal to the subject roles. Either
   * mismatch throws.
   */
  private void assertSession(MasterSession session) throws ApplicationSessionException
  {
	  if (!("\"" + session.getUser() + "\"").equals(idProvider.getUser().getUUID()))
	  {
		  throw new ApplicationSessionException("Session user and subject user mismatch!");
	  }
	  
	  Set<ExternalRole> roles = idProvider.getRoles ();
	  
	  try
	  {
		  if (!((MasterSessionManagerServiceImpl)sessionManager).compareRoles(session, roles))
		  {
			  throw new ApplicationSessionException("Session roles and subject roles mismatch!");
		  }
	  }
	  catch (XSException ee)
	  {
		  throw new ApplicationSessionException(ee);
	  }
  }
  
  /**
   * attach the current session to the <tt>connection</tt>.
   * This will set the VPD context on the connection that will allow
   * the connection user to perform the database operation with the 
   * context of the session.

   * @param connection the connection to be associated with the VPD context
   * @throws ApplicationSessionException upon error   
   */
  public void attachSession (Connection connection)
      throws ApplicationSessionException
  {
    // SessionHolder holds the session that setupSession bound to this thread; without a prior
    // setupSession there is nothing to attach.
    MasterSession session = SessionHolder.get();
    if (session == null)
    { 
      throw new ApplicationSessionException("No session is available for attach.");
    }
    
    try
    {
      // Checked before attaching so a connection never gets a session whose user or roles differ
      // from the current subject.
      assertSession(session);
      
      this.sessionManager.attachSession(connection, session);
    }
    catch(SQLException ex)
    {
      throw new ApplicationSessionException(ex);
    }
    catch(XSException ex)
    {
      throw new ApplicationSessionException(ex);
    }
  }

  /**
   * Attaches the session on behalf of trusted code.
   * 
   * <p>This method will check the SessionCodePermission.ATTACH 
   * to validate the call is from trusted code</p>
   *  
   * @param connection the connection to be associated with the user session
   * @param code the code checked by the SessionCodePermission
   * @throws ApplicationSessionException upon error
   */
  public void attachSessionPrivileged (Connection connection, String code) 
    throws ApplicationSessionException
  {
    // Throws a SecurityException when the caller's protection domains lack ATTACH permission for
    // this code, before any session lookup. Unlike attachSession, no assertSession check follows,
    // and the code is passed on to the manager.
    AccessController.checkPermission(new SessionCodePermission (code, SessionCodePermission.ATTACH_ACTION));
    MasterSession session = SessionHolder.get();
    if (session == null) { 
      throw new ApplicationSessionException
        ("No session is available for attach.");
    }

    try {
      ((MasterSessionManagerServiceImpl)this.sessionManager).attachSession(connection, session, code);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  public void detachSession (Connection connection)
    throws ApplicationSessionException
  {
    MasterSession session = SessionHolder.get();
    if (session == null) {
      throw new ApplicationSessionException("No session is available for detach.");
    }

    try {
      assertSession(session);
      this.sessionManager.detachSession(connection, session);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  /**
   * Destroy the application session, unset it from the current
   * thread and remove it from the session cache.
   * @param connection the connection that is associated with the 
   *    user application session
   * @throws ApplicationSessionException upon error
   */
  public void destroySession (Connection connection) 
    throws ApplicationSessionException
  {
	  MasterSession session = SessionHolder.get();
	  if (session == null) {
	      throw new ApplicationSessionException
	        ("No session is available for destroy.");
	  }
	  
    try {
		assertSession(session);
	  	// The session is destroyed in the database, then unbound from the thread, then dropped
	  	// from the cache. If destroySession throws, the session stays both bound and cached.
	  	String cookie = session.getCookie();
	  	this.sessionManager.destroySession(connection, session);
	  	SessionHolder.unset();
	  	
	  	removeFromSessionCache(cookie);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  /**
   * Sets the application session for subsequent Traditional Application operations. 
   * <p>Retrieves the user's roles and identification setting necessary
   * information to get the XS session attached.</p>
   *
   * @param cookie the session cookie
   * @param values the namespace values used when synchronizing by cookie
   * @throws ApplicationSessionException upon error creating or attaching a new session
   * 
   */
  void setupSession(String cookie, List<NamespaceValue> values) 
  	throws ApplicationSessionException
  {
    // Unbinding first means that a failure below leaves this thread with no session rather than
    // one from an earlier request.
    SessionHolder.unset();

    //get user/roles
    ExternalUser user = idProvider.getUser();
    Set<ExternalRole> roles = idProvider.getRoles();
    
    //attempt to get session from map
    MasterSession xs = sessionMap.get(cookie);
    
    Connection dbc = null;
    boolean bContinue = false;
    
    // Cache miss: first try to synchronize an existing database session by cookie, passing the
    // parsed dynamic roles, subject roles and namespace values. Success binds the session and sets
    // bContinue, which skips the second phase below.
    if (xs == null)
    { 
      try
      {
        dbc = XSSessionUtil.getConnection((String) m_config
            .get(APPLICATION_DS_KEY));
        
        try
        {
          xs = this.sessionManager.synchronizeSessionByCookie(dbc, cookie, user,
                  parsedDRoles, null, roles, values, null);

              //set
              SessionHolder.set(xs);

              bContinue = xs != null;
        }catch (SQLException ex)
        {
        	// Errors from the cookie synchronization are swallowed so that the code falls back to
        	// creating a new session.
        	xs = null;
        }
        catch (XSException ex)
        {
        	xs = null;
        }
    
        // Creates an anonymous or named session for the cookie. Only sessions created here are put
        // into sessionMap; one found by cookie synchronization above is bound but not cached.
        if(xs == null)
        {
		    try 
		    {
		      if (user.isAnonymous()) {
		        xs = this.sessionManager.createAnonymousSession(dbc, cookie, null);
		      } else {
		        xs = this.sessionManager.createSession(dbc, user, cookie, null);
		      }
		          
		      if (xs != null){
		            sessionMap.put(cookie, xs);
		      }
		    }
		    catch (SQLException ex) {
		      throw new ApplicationSessionException(ex);
		    }
		    catch (XSException ex) {
		      throw new ApplicationSessionException(ex);
		    }      	
        }
      }
      finally
      {
    	 // A failure to close is printed and ignored so it cannot hide the outcome of the work
    	 // above.
    	 if(dbc != null)
    	 {
    	  try {
    	  	dbc.close(); 
    	  	dbc = null;
    	  }catch(SQLException e) { e.printStackTrace(); }
    	 }
      }  
    }
    
    // Reached on a cache hit or after creating a session. The session is re-synchronized with the
    // current user and roles on a fresh application connection, then bound to the thread.
    if(bContinue == false)
    {
        try 
	    {
      	  dbc = XSSessionUtil.getConnection((String) m_config.get(APPLICATION_DS_KEY));
      	  try 
	      { 
	        // When the enabled dynamic roles match the parsed set (containsAll and equal size),
	        // nulls are passed so no dynamic role change is requested. Otherwise the parsed roles
	        // are passed as wanted and the enabled ones as current; for example parsed [a,b] with
	        // enabled [a] takes the else branch.
	        Collection<String> enabledDRoles = ((MasterSessionManagerServiceImpl)sessionManager).queryEnabledDynamicRoles(xs.getId());
	    	if(enabledDRoles.containsAll(parsedDRoles) && (enabledDRoles.size() == parsedDRoles.size()))
	    	{
	    	  this.sessionManager.synchronizeSession(dbc, xs, user, 
	    	    null, null, 
	      		roles, xs.getNamespaces(), null);
	    	}
	    	else
	    	{	
	      	  this.sessionManager.synchronizeSession(dbc, xs, user, 
	        	parsedDRoles, enabledDRoles, 
	      		roles, xs.getNamespaces(), null);
	        }
	    
	        //set 
	        SessionHolder.set(xs);
  	      } 
          catch (SQLException ex) {
  	         throw new ApplicationSessionException(ex);
  	      }
  	      catch (XSException ex) {
  	  	     throw new ApplicationSessionException(ex);
  	      }    
	    }
	    finally
	    {
	  	  if(dbc != null)
	  	  {
  	    	try { dbc.close(); dbc = null; }catch(SQLException e) { e.printStackTrace(); }
	  	  }
	    }
    }
  }
  
  /**
   * Returns the session bound by setupSession on this thread, or null when none is bound.
   */
  private MasterSession getCurrentSession () {
    return SessionHolder.get ();
  }
  
  /**
   * This method and the following namespace and privilege methods share one pattern: require a
   * bound session, run assertSession, delegate to the session, and wrap SQL and XS errors in
   * ApplicationSessionException.
   */
  public void createNamespace (Connection dbc, String name)
    throws ApplicationSessionException
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for namespace operation.");

    try {
      assertSession(session);
      session.createNamespace (dbc, name);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  public void deleteNamespace (Connection dbc, String name)
    throws NamespaceNotFoundException, ApplicationSessionException
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for namespace operation.");

    try {
      assertSession(session);
      session.deleteNamespace (dbc, name);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  public void setNamespaceAttribute (Connection dbc, String namespace, 
                                     String name, String value)
    throws ApplicationSessionException
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for namespace operation.");

    try {
      assertSession(session);
      session.setNamespaceAttribute (dbc, namespace, name, value);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  public void deleteNamespaceAttribute (Connection dbc, String namespace,
                					    String name)
    throws ApplicationSessionException 
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for namespace operation.");

    try {
      assertSession(session);
      session.deleteNamespaceAttribute (dbc, namespace, name);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException(ex);
    }
  }

  public String getNamespaceAttribute (String namespace, String name)
    throws NamespaceNotFoundException, ApplicationSessionException
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for namespace operation.");

    try {
      assertSession(session);

      // A null connection is passed, so this read takes no caller connection.
      return session.getNamespaceAttribute (null, namespace, name);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
    }
    catch (XSException ex) {
      // Only XS errors whose message contains "Invalid namespace" become
      // NamespaceNotFoundException; every other XS error becomes ApplicationSessionException.
      if (ex.getMessage().contains ("Invalid namespace")) {
        throw new NamespaceNotFoundException(ex);
      } else {
        throw new ApplicationSessionException(ex);
      }
    }
  }

  /**
   * The ACL bytes and privilege name go unchanged to checkAcl, whose boolean answer is returned.
   */
  public boolean checkPrivilege (Connection conn, byte[] acl, 
                                 String privilege) 
    throws ApplicationSessionException
  {
    MasterSession session = getCurrentSession ();
    if (session == null)
      throw new ApplicationSessionException
        ("No session is available for check privilege.");

    try {
      assertSession(session);

      return session.checkAcl (conn, acl, privilege);
    }
    catch (SQLException ex) {
      throw new ApplicationSessionException (ex);
    }
    catch (XSException ex) {
      throw new ApplicationSessionException (ex);
    }
  }
  
  /**
   * Shuts down the session manager through its implementation class; sessionMap and thread
   * bindings are left unchanged.
   */
  void destroy() throws ApplicationSessionException 
  {
	  try
	  {
		((MasterSessionManagerServiceImpl)sessionManager).destroy();
	  }
	  catch (SQLException ex) {
      throw new ApplicationSessionException(ex);
	  }
	  catch (XSException ex) {
      throw new ApplicationSessionException(ex);
	  }	  
  }
}
