package oracle.security.xs.ee.session.provider;

import java.sql.Connection;

import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.NamespaceNotFoundException;

/**
 * Contract behind ApplicationSessionService; each service method forwards to exactly one of these.
 */
public interface SessionProvider 
{	
	/*
	 * Create a new schema only session
	 * Note: The Application end user session will be detached from the
	 * current thread
	 * 
	 * Connection will be used later on internally for pool management.
	 */
	public abstract void attachSession(Connection con) throws ApplicationSessionException;
	
	/* 
	 * Detach the protected application session from the Connection
	 */
	public abstract void detachSession(Connection con) throws ApplicationSessionException;
	
	/*
	 * Create a new session and attach the new Master Session to current thread
	 * Note: The Application end user session will be detached from the
	 * current thread
	 * 
	 * Connection will be used later on internally for pool management.
	 */
	public abstract void attachSessionPrivileged(Connection con, String clientInfo) throws ApplicationSessionException;
	
	/*
	 * Destroy the current master session specified by the connection
	 */
	public abstract void destroySession(Connection con) throws ApplicationSessionException;
	
	/*
	 * Create a namespace
	 */
	public abstract void createNamespace(Connection con, String ns) throws ApplicationSessionException;
	
	/*
	 * Destroy a namespace
	 */
	public abstract void deleteNamespace(Connection con, String ns) throws NamespaceNotFoundException, ApplicationSessionException;
	
	/*
	 * set the attributes of a namespace
	 */
	public abstract void setNamespaceAttribute(Connection con, String ns, String attrName, String attrValue) throws NamespaceNotFoundException, ApplicationSessionException ;
	
	/*
	 * delete one named attribute of a namespace
	 */
	public abstract void deleteNamespaceAttribute(Connection con, String ns, String attrName) throws NamespaceNotFoundException, ApplicationSessionException;
	
	/*
	 * Get the named namespace attribute value
	 */
	public abstract String getNamespaceAttribute(String ns, String attrName) throws NamespaceNotFoundException, ApplicationSessionException;
	
	/**
	 * Returns true only if the privilege is granted for the given schema.
	 */
	public abstract boolean checkPrivilege(Connection con, byte[] privilege, String privilegedSchemaName) throws ApplicationSessionException;
}
