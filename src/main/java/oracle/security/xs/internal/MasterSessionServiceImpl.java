/*
 * Keeps one master session, the slave sessions opened from it on separate JDBC connections, and a
 * cache of the master's namespaces and their attributes. A namespace or attribute change is
 * checked, then applied to the slave whose physical connection matches the caller's connection.
 * That slave is saved through the session manager found by the master's dispatcher id, its
 * namespace is copied into the cache, and the change is replayed on each other live slave as
 * coming from the database. Attribute reads are served from the cache first and fall back to the
 * slave. The namespace operations, attribute reads and compareRoles all throw
 * SESSION_NOT_SYNCHRONIZED until setSynced(true) has been called.
 */
package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.internal.OracleConnection;
import oracle.security.xs.AccessDeniedException;
import oracle.security.xs.AttributeValue;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.NamespaceValue;
import oracle.security.xs.NotAttachedException;
import oracle.security.xs.Role;
import oracle.security.xs.Session;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.SessionNamespaceAttribute;
import oracle.security.xs.XSAccessController;
import oracle.security.xs.XSException;
import oracle.security.xs.integration.MasterSession;

/**
 * Instances are created only through the package-private constructors, so this package builds and
 * owns every master it hands out.
 */
public final  class  MasterSessionServiceImpl implements MasterSession{
  
  /**
   * The base session: getId, getCookie, getUser and isTrusted read from it, and copyNamespace()
   * rebuilds the cache and role list from it.
   */
  private Session master = null;
  /**
   * Slave sessions, matched to callers in getSession. Entries change only through addSession,
   * removeSession and clearSessions, so a slave whose connection has gone stays listed until one
   * of those runs.
   */
  Collection<Session> sessions = new ArrayList<Session>();
  /**
   * Cache keyed by namespace name. copyNamespace(Session) replaces the whole map, while
   * copyNamespace(Session, String) and deleteNamespaceInternal change a single entry.
   */
  private  Map<String, AttributeMap> namespaces = new HashMap<String, AttributeMap>();
  
  /**
   * The two dynamic-role lists are only stored and handed back here; no method of this class reads
   * them for its own logic.
   */
  private Collection<String> enabledDynamicRoles = null;
  private Collection<String> disabledDynamicRoles = null;
 
  
  /**
   * Held for callers through the setter and getter; compareRoles does not read it and uses the
   * cached SessionInfo instead.
   */
  private Collection<ExternalRole> externalRoles = null;
  
  private  boolean synced = false;  //master impl is synced with the db now
  
  
  private static Logger logger =
      Logger.getLogger("oracle.security.xs.internal.MasterSessionImpl");
  
  /**
   * Supplies the localized NOT_ATTACHED and INVALID_JDBC_CONN texts, resolved once for the default
   * locale when the class loads.
   */
  private static ResourceBundle msgBundle = ResourceBundle.getBundle(
        "oracle.security.xs.internal.XSMsg", 
         Locale.getDefault());
    
  /**
   * Filled by the session constructor from the session info's enabled-role table and replaced by a
   * fresh list in copyNamespace(); the user/password constructor leaves it null until then.
   */
  private Collection<Role> allEnabledRoles = null;

  
  /**
   * The session must be a SessionImpl, since its session info is read directly to seed the enabled
   * roles.
   */
  MasterSessionServiceImpl(Session master){
        this.master = master;
        allEnabledRoles = ((SessionImpl)master).getSessionInfo()
                .enabledRoleNamesHT.values();
  }
  
  /**
   * Builds a new SessionImpl from the credentials; the namespace cache stays empty and
   * allEnabledRoles stays null.
   */
  MasterSessionServiceImpl(String user, String password) {
      this.master = new SessionImpl(user, password);  
  }
  
  /**
   * Every save and on-demand attach for a slave goes through the manager cached under the master's
   * dispatcher SID, so slaves are handled by the manager that owns the master.
   */
  private XSSessionManagerImpl getSessionManager() throws XSException{
      String dispatcherSid = ((SessionImpl)master).getDispatcherSid();
      return (XSSessionManagerImpl)SessionManagerCache.get(dispatcherSid);
  }
  
  Session getMasterSession(){
      return master;
  }

  
  public String getCookie(){
    return  master != null? master.getCookie() : null;
  }
  
  //internal call
  void addSession(Session newSession) {
	  sessions.add(newSession);
  }
  
  //internal call
  private OracleConnection getPhysicalConnection(Connection con) {
	  // unwrap() gives the underlying physical connection; when it gives null the connection is
	  // taken as physical itself. The casts mean a non-Oracle connection fails here with
	  // ClassCastException.
	  OracleConnection ocon = (OracleConnection)((OracleConnection)con).unwrap();
	  if (ocon == null) {
		  ocon = (OracleConnection)con;
	  }
	  return(ocon);
  }
  
  //internal call
  Session getSession(Connection conn) {
	  OracleConnection ocon = getPhysicalConnection(conn);
	  Session found = null;
	  for (Session sess : sessions) {  	  
		  if (MasterSessionServiceImpl.isSessionConnectionGood(sess)) {
			  OracleConnection sessOcon = getPhysicalConnection(((SessionImpl)sess).dbConnection);
			  if (sessOcon == ocon) {
				  found = sess;
				  break;
			  }
		  }
	  }  
      return found;
  }
  
  /**
   * The master's id is the key of its session info; null when there is no master.
   */
  public String getId (){
    return master != null? ((SessionImpl)master).getSessionInfo().getKey(): null;
   }
   
 @Override
   public Collection<NamespaceValue> getNamespaces() {
     return  Collections.unmodifiableCollection(getNamespaceValue()) ;
   }

	/**
	 * Read-only view of allEnabledRoles; its content depends on which constructor or
	 * copyNamespace() call set it last.
	 */
	public Collection<Role> getEnabledRoles() {
		return Collections.unmodifiableCollection(allEnabledRoles);
	}
   
    @Override
   public void setNamespaceAttribute(Connection connection, String namespace, 
            String attributeName,  String attributeValue ) 
            throws SQLException, AccessDeniedException, XSException{
      
       //jdbc validation
       validateInput(connection);    
       // false marks the change as coming from the caller; the replay on every other slave passes
       // true instead.
       setNamespaceAttributeInternal(connection, namespace, attributeName,  attributeValue, false );
   }
   
    /**
     * Probes with getAttribute: an existing attribute is updated, and an
     * InvalidXSAttributeException from the probe is read as absence, so the attribute is created
     * with a null third argument. If getAttribute returns null without throwing, neither branch
     * runs.
     */
    private void createOrSetAttribute(SessionNamespace sessionNamespace,
            String attributeName, String attributeValue, boolean setFromDb) 
            throws SQLException, AccessDeniedException, XSException, InvalidXSAttributeException, NotAttachedException {
       
        try {
            if (sessionNamespace.getAttribute(attributeName) != null) {
                ((SessionNamespaceImpl)sessionNamespace).setAttributeInternal(attributeName, 
                                     attributeValue, setFromDb);
            }
        } catch (InvalidXSAttributeException e) {
            ((SessionNamespaceImpl)sessionNamespace).createAttributeInternal(attributeName, 
                                              attributeValue,null, setFromDb);
        }
    }
  
     /**
      * Input checks run before checkSync, so bad names fail even on an unsynced master. Then the
      * caller's slave is changed, saved, its namespace copied into the cache, and the change
      * replayed. A failed save throws before the cache or any other slave is touched.
      */
     void setNamespaceAttributeInternal(Connection connection, String namespace, 
            String attributeName,  String attributeValue, boolean setFromDb  ) 
            throws SQLException, AccessDeniedException, XSException{
         
         //basic input validation
        if (Utils.isNull(namespace)){
            throw new XSException("the namespace name cannot be null or empty");
        }
        
        if (Utils.isNull(attributeName)){
            throw new XSException("the attribute name cannot be null or empty");
        }
        
        // 4002 is the largest length accepted: a 4002-character name passes, a 4003-character one
        // fails; the value below uses the same limit.
        if (attributeName.length() > 4002){
            throw new XSException("the attribute name is too long");
        }
        
        // A value for which Utils.isNull holds skips the length check and is passed on unchanged.
        if (!Utils.isNull(attributeValue) && 
              attributeValue.length() > 4002){
            throw new XSException("the attribute value is too long");
        }
        
        checkSync();
        Session slave = getSession(connection);
        
        // A missing or detached slave is reported with NOT_ATTACHED rather than attached on
        // demand; only checkAcl and getPrivileges attach a slave themselves.
        if (slave== null || !slave.isAttached()){
            throw new NotAttachedException(msgBundle.getString("NOT_ATTACHED"));
        }
        //set to Session           
        SessionNamespace sessionNamespace = slave.getNamespace(namespace);
        if ( sessionNamespace == null){
            throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION",
                    new Object[]{namespace, "set namespace attribute"});
        }
        
        createOrSetAttribute( sessionNamespace, attributeName, attributeValue, setFromDb );
        
        //save session
        getSessionManager().saveSession(slave);
        
        // The cache entry is rebuilt from the slave after the save, so it holds the slave's values
        // and firstread flags, not just the value passed in.
        copyNamespace(slave, namespace);
        
        //propagate to other sessions
        for (Session sess : sessions) {
          // The originating slave already carries the change and must not get it twice.
          if (sess == slave) {
              continue;
          }
          // Slaves with a closed or detached connection are only logged and stay in sessions. An
          // exception from any other slave is not caught, so the slaves after it in the loop are
          // not reached.
          if (isSessionConnectionGood(sess) ){
            sessionNamespace =  sess.getNamespace(namespace);
            if ( sessionNamespace == null){
                  logger.log(Level.SEVERE, " namespace " + namespace + 
                                                      " cannot be created, maybe the template is not defined");
                  // Only this session is skipped; propagation goes on to the remaining ones.
                  continue;
            }          
            // always copy from db
            createOrSetAttribute( sessionNamespace, attributeName, attributeValue, true );
          }else{
              logger.log(Level.SEVERE, "stale slave sessions in " + getId() + " " + this);
              logger.log(Level.SEVERE, "remove slave session " + sess + " from  master " + this);
          }
        }
     }


     /**
      * Rejects a null connection, then follows the delete path with the change marked as coming
      * from the caller.
      */
     public void deleteNamespaceAttribute(Connection connection,
        String namespace, String attributeName) throws SQLException,
        AccessDeniedException, XSException {
        //jdbc validation
       validateInput(connection);   
       
       deleteNamespaceAttributeInternal (connection, namespace, attributeName, false);
      
   }
      
 /**
  * Same order as setNamespaceAttributeInternal with no value to check: delete on the caller's
  * slave, save it, rebuild that cache entry, then replay on the other slaves with setFromDb true.
  */
 void deleteNamespaceAttributeInternal(Connection connection, String namespace, String attributeName, boolean setFromDb)
            throws SQLException, AccessDeniedException, XSException {
     
        //basic input validation
        if (Utils.isNull(namespace)){
            throw new XSException("the namespace name cannot be null or empty");
        }
        
        if (Utils.isNull(attributeName)){
            throw new XSException("the attribute name cannot be null or empty");
        }
        
        if (attributeName.length() > 4002){
            throw new XSException("the attribute name is too long");
        }
        checkSync();
        Session slave = getSession(connection);
        
        if (slave== null || !slave.isAttached()){
            throw new NotAttachedException(msgBundle.getString("NOT_ATTACHED"));
        }
         
        //delete on Session 
        SessionNamespace sessionNamespace = slave.getNamespace(namespace);
        if ( sessionNamespace == null){
            throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION",
                                            new Object[]{namespace, "delete namespace attribute"});
        }
        
        ((SessionNamespaceImpl)sessionNamespace).deleteAttributeInternal(attributeName, setFromDb);
        
        //save session
        getSessionManager().saveSession(slave);
        
        // The namespace itself remains, so its cache entry is rebuilt and the deleted attribute
        // drops out of it.
        copyNamespace(slave, namespace);
        
        //propagate to other sessions
        for (Session sess : sessions) {
          if (sess == slave) {
              continue;
          }
          if (isSessionConnectionGood(sess) ){
            sessionNamespace =  sess.getNamespace(namespace);
            if ( sessionNamespace == null){
                  logger.log(Level.SEVERE, " namespace " + namespace + 
                                                      " cannot be created, maybe the template is not defined");
                  continue;
            }          
            // always delete from db
            ((SessionNamespaceImpl)sessionNamespace).deleteAttributeInternal(attributeName,true);
          }else{
              logger.log(Level.SEVERE, "stale slave sessions in " + getId() + " " + this);
              logger.log(Level.SEVERE, "remove slave session " + sess + " from  master " + this);
          }
        }
  }

 /**
  * Served from the cache when the namespace and attribute are both present there. Otherwise a
  * non-null connection falls through to the attached session. With a null connection, a cached
  * namespace lacking the attribute gives InvalidXSAttributeException, as the attached session
  * does, and an uncached namespace is rejected.
  */
 @Override
 public String getNamespaceAttribute(Connection connection, String namespace, 
                        String attributeName)
      throws SQLException, AccessDeniedException, XSException{
    
    // Only null or empty names are rejected here; unlike the write paths there is no length limit
    // on reads.
    if (Utils.isNull(namespace)){
        throw new XSException("the namespace name cannot be null or empty");
    }
    if (Utils.isNull(attributeName)){
        throw new XSException("the attribute name cannot be null or empty");
    }
    checkSync();
    AttributeMap attrMap = namespaces.get(namespace);
    if (attrMap != null) {
        AttributeValue attrVal = attrMap.getAttribute(attributeName);
        if (attrVal != null) {
           return attrVal.getValue();
        }
        if (connection == null){
            throw new InvalidXSAttributeException("Invalid attribute " + attributeName + " in namespace " + namespace);
        }
    }else {
        if (connection == null){
            throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION",
                                       new Object[]{namespace, "get namespace attribute"});
        }
    }
     //get from the db
     
    Session slave = getSession(connection);
    
    // Reached only with a non-null connection, when the cache could not answer.
    if (slave== null || !slave.isAttached()){
        throw new NotAttachedException(msgBundle.getString("NOT_ATTACHED"));
    }
    
    SessionNamespace slaveNs = slave.getNamespace(namespace);
    if (slaveNs == null) {
        throw new XSException("INVALID_NS_FOR_ATTIBUTE_OPERATION",
                                    new Object[]{namespace, "get namespace attribute"});
    }
    //use the lastest value from db
    copyNamespace(slave, namespace);
    
    // Read after the cache refresh; a null attribute from the slave gives a null result rather
    // than an exception.
    SessionNamespaceAttribute slaveAttr = slaveNs.getAttribute(attributeName);
    
    return slaveAttr == null ? null : slaveAttr.getValue();
 }


  /**
   * The collection is stored as given with no copy, so later changes by the caller are seen here;
   * the other setters behave the same.
   */
  void setEnabledDynamicRoles(Collection<String> enabledDynamicRoles) {
          this.enabledDynamicRoles =enabledDynamicRoles;
  }
  
 Collection<String> getEnabledDynamicRoles() {
          return enabledDynamicRoles;
 }

  void setDisabledDynamicRoles(Collection<String> disabledDynamicRoles) {
          this.disabledDynamicRoles =disabledDynamicRoles;
  }
  
  Collection<String> getDisabledDynamicRoles() {
          return disabledDynamicRoles;
  }  
  
  void setExternalRoles(Collection<ExternalRole> newExternalRoles) {
	  this.externalRoles = newExternalRoles;
  }
  
  Collection<ExternalRole> getExternalRoles() {
	  return this.externalRoles;
  }


//get Namespace data
 Collection<NamespaceValue> getNamespaceValue(){
    Collection<NamespaceValue> vals = new ArrayList<NamespaceValue>();
    for ( String key: namespaces.keySet() ) {
        vals.add(new NamespaceValue(key, namespaces.get(key).getAttributes()));
    }
   return Collections.unmodifiableCollection(vals);
 }

 /**
  * An attribute is flagged firstread when it has either a firstread or a modify event; an
  * attribute with only a modify event is still flagged true.
  */
 private NamespaceValue toNamespaceValue( SessionNamespace namespace ){
    Collection<AttributeHolder> attributes = new ArrayList<AttributeHolder>();
    for ( SessionNamespaceAttribute attr:namespace.getAttributes() ){
        boolean firstread =  ((SessionNamespaceAttributeImpl)attr).hasFirstreadEvent()
            || ((SessionNamespaceAttributeImpl)attr).hasModifyEvent(); 
        attributes.add(  new AttributeHolder(attr.getName(), attr.getValue(), firstread ));
    }
    
    return new NamespaceValue(namespace.getName(), attributes);
 }
 
 //copy namespaces from the session to master session
 void copyNamespace(Session sess ) {
    namespaces = new HashMap<String, AttributeMap>();
    for (SessionNamespace namespace: ((SessionImpl)sess).listNamespaces()){
        if (((SessionNamespaceImpl)namespace).isDeleted()){
            continue;
        }        
        NamespaceValue nsValue = toNamespaceValue(namespace);
        namespaces.put(nsValue.getNamespace(), 
                new AttributeMap(nsValue.getAttributes(), ((SessionNamespaceImpl)namespace).getACL()));
    }
 }
 
 /**
  * Refreshes one cache entry: a namespace the session lacks leaves the cache untouched, a deleted
  * one is removed, otherwise the entry is rebuilt with its ACL.
  */
 void copyNamespace(Session sess, String namespace) throws SQLException, 
                                     AccessDeniedException, XSException {
    SessionNamespace sessNamespace = sess.getNamespace(namespace);
    if ( sessNamespace == null){
        return;
    }
    if (((SessionNamespaceImpl)sessNamespace).isDeleted()){
        namespaces.remove(namespace);
        return;
    }
     
    NamespaceValue nsValue = toNamespaceValue(sessNamespace);
    namespaces.put(nsValue.getNamespace(), 
            new AttributeMap(nsValue.getAttributes(),((SessionNamespaceImpl)sessNamespace).getACL()));
   
 }

 //copy namespaces from the base session to master session
 void copyNamespace( ){
     copyNamespace(master);
     allEnabledRoles = new ArrayList<Role>();
     allEnabledRoles.addAll(master.getEnabledRoles());
 }
 
 /**
  * The synced flag changes only through setSynced; a fresh instance fails every guarded call until
  * it is set true.
  */
 private void checkSync() throws XSException{
     if (!synced ){
        throw new XSException("SESSION_NOT_SYNCHRONIZED", null, null);
    }
 }

    @Override
    public void createNamespace(Connection connection, String namespace)
            throws SQLException, AccessDeniedException, XSException {
       //jdbc validation
        validateInput(connection);    
        
        createNamespaceInternal (connection,  namespace, false);

    }

    /**
     * Names up to 130 characters are accepted: 130 passes, 131 fails. After the caller's slave is
     * saved only this namespace's cache entry is added, and the other live slaves create it with
     * setFromDb true.
     */
    void createNamespaceInternal(Connection connection, String namespace, boolean setFromDb ) 
        throws SQLException, AccessDeniedException, XSException {
        
        //basic input validation
        if (Utils.isNull(namespace)){
            throw new XSException("the namespace name cannot be null or empty");
        }

        if (namespace.length() > 130){
            throw new XSException("the namespace name is too long");
        }

        checkSync();
        Session slave = getSession(connection);
        
        if (slave== null || !slave.isAttached()){
            throw new NotAttachedException(msgBundle.getString("NOT_ATTACHED"));
        }
        //create Namespace on Session   
        ((SessionImpl)slave).createNamespaceInternal(namespace, setFromDb);
        
        //save session
        getSessionManager().saveSession(slave);
        
        copyNamespace(slave, namespace);
        
        //propagate to other sessions 
        for (Session sess : sessions) {
          if (sess == slave) {
              continue;
          }
          if (isSessionConnectionGood(sess)){
            ((SessionImpl)sess).createNamespaceInternal(namespace, true);
          }
          else{
              logger.log(Level.SEVERE, "stale slave sessions in " + getId() + " " + this);
              logger.log(Level.SEVERE, "remove slave session " + sess + " from  master " + this);
          }
            
        }
     }
         
         @Override
         public void deleteNamespace(Connection connection,
        String namespace) throws SQLException,
        AccessDeniedException, XSException { 
         //jdbc validation
          validateInput(connection);   
         
          deleteNamespaceInternal(connection, namespace, false);
         
     }

    /**
     * There is no length check here. The cache entry is dropped directly instead of through
     * copyNamespace, and the other live slaves delete the namespace with setFromDb true.
     */
    void deleteNamespaceInternal(Connection connection, String namespace, boolean setFromDb )
            throws SQLException, AccessDeniedException, XSException {
          
          //basic input validation
          if (Utils.isNull(namespace)){
              throw new XSException("the namespace name cannot be null or empty");
          }

          checkSync();
          Session slave = getSession(connection);
          
          if (slave== null || !slave.isAttached()){
              throw new NotAttachedException(msgBundle.getString("NOT_ATTACHED"));
          }
          
          ((SessionImpl)slave).deleteNamespaceInternal(namespace, setFromDb);
          
          //save session
          getSessionManager().saveSession(slave);
          
          namespaces.remove(namespace);

          //propagate to other sessions
          for (Session sess : sessions) {
            if (sess == slave) {
                continue;
            }
            if (isSessionConnectionGood(sess)){
              ((SessionImpl)sess).deleteNamespaceInternal(namespace, true);
            }
            else{
              logger.log(Level.SEVERE, "stale slave sessions in " + getId() + " " + this);
              logger.log(Level.SEVERE, "remove slave session " + sess + " from  master " + this);
            }
          }
    }
    
    /**
     * Guards namespace operations, attribute reads and compareRoles through checkSync.
     */
    void setSynced (boolean sync){
        this.synced =sync;
    }
    
    public String  getUser(){        
        // Cast fails for a master that is not a SessionImpl; with a null master this throws
        // NullPointerException.
        return ((SessionImpl)master).getUser();
    }
   
   void removeSession(Session sess){
  	 sessions.remove(sess);
   }
   
   /**
    * When no attached slave matches the connection, the session manager attaches one for it under
    * this master, so the check always runs against a slave session.
    */
   @Override
   public boolean checkAcl(Connection connection, byte[] aclBLOB, 
                                 String privilege) throws SQLException, XSException {
     //jdbc validation
       validateInput(connection);   
       
      //find the slave
     Session slave = getSession(connection);        
     if (slave == null || !slave.isAttached()){
         slave = getSessionManager().attachByMasterSessionInternal(connection, this);
     }
       return XSAccessController.checkAcl(slave, aclBLOB,  privilege);
  }

public boolean isAnonymous(){
    String user = getUser();   
    // Case-insensitive, so any letter case of the anonymous user name counts as anonymous.
    return Constants.ANONYMOUS_USER.compareToIgnoreCase(user) == 0;
}

  /**
   * Only drops the slaves from this master; the sessions themselves are not detached here.
   */
  void clearSessions(){
      sessions.clear();
  }
  
  /**
   * A slave counts as good only when it is attached and its connection is non-null and open. Any
   * exception while probing, such as SQLException from isClosed, gives false instead of
   * propagating.
   */
  static boolean isSessionConnectionGood( Session sess ){
      try{
          if (sess == null  || !sess.isAttached() ||
                  sess.getConnection() == null || sess.getConnection().isClosed()){
              return false;                  
          }
          return true;
      }catch (Exception e){
          return false;
      }
  }
  
  /**
   * Reports pending changes unconditionally; no state is consulted.
   */
  public boolean hasPendingChanges(){
      return  true;
  }
  
  public Collection<String> getPrivileges(Connection connection, byte[] aclBLOB)
          throws SQLException, XSException {
      //jdbc validation
      validateInput(connection);

      //find the slave
      Session slave = getSession(connection);
      // Same attach-on-demand rule as checkAcl before the privileges are read from the slave.
      if (slave == null || !slave.isAttached()) {
          // need attach it
          slave = getSessionManager().attachByMasterSessionInternal(connection, this);
      }

      return ((SessionImpl) slave).getPrivileges(aclBLOB);
  }
	  
   public boolean isTrusted() {
           return master.isTrusted();
   }
   
   /**
    * Compares against the cached SessionInfo for this master's id. It returns false when that
    * entry is not in the cache.
    */
   boolean compareRoles( Set<ExternalRole> pooledRoles) throws XSException {
	   checkSync();
	   SessionInfo cachedInfo = getSessionManager().getSessionFromCache(this.getId());
	   if (cachedInfo == null) {
		   return false;
	   }
	   // Compares the pooled set with the external roles in the cached session info, not with the
	   // externalRoles field.
	   return SessionUtil.compareRoleCollectionWithMap(pooledRoles, cachedInfo.getExternalRoles());
   }

   
   /**
    * Only a null connection is rejected, with the localized INVALID_JDBC_CONN text; the public
    * write methods, checkAcl and getPrivileges call it, while getNamespaceAttribute accepts null
    * to read from the cache.
    */
   private void validateInput(Connection connection) throws XSException {

        if (connection == null) {
            throw new XSException(msgBundle.getString("INVALID_JDBC_CONN"));
        }
    }

}
