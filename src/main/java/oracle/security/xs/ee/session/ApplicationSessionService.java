package oracle.security.xs.ee.session;

import java.sql.Connection;

import oracle.security.xs.ee.session.provider.SessionProviderFactory;

/**
 * 
 * Service class API for Application Schema Controller Service
 * 
 */
public final class ApplicationSessionService {

	/*
	 * Create a new schema only session Note: The Application end user session
	 * will be detached from the current thread
	 */
	public static void attachSession(Connection con) throws ApplicationSessionException {
	  // Every method here looks up the provider on each call, so all of them throw
	  // ApplicationSessionException until the filter's init has succeeded.
	  SessionProviderFactory.getInitializedProvider().attachSession(con);	  
	}
	
	public static void detachSession(Connection con) throws ApplicationSessionException
	{
      SessionProviderFactory.getInitializedProvider().detachSession(con);
	}

	/*
	 * Create a new session and attach the new Master Session to current thread
	 * Note: The Application end user session will be detached from the current
	 * thread
	 */
	public static void attachSessionPrivileged(Connection con, String clientInfo) throws ApplicationSessionException {
		  // clientInfo is passed through unchanged; the provider decides what it means.
		  SessionProviderFactory.getInitializedProvider().attachSessionPrivileged(con, clientInfo);
	}

	/*
	 * Destroy the current master session specified by the connection
	 */
	public static void destroySession(Connection con) throws ApplicationSessionException {
		  SessionProviderFactory.getInitializedProvider().destroySession(con);
	}

	/*
	 * Create a namespace
	 */
	public static void createNamespace(Connection con, String ns) throws ApplicationSessionException {
		 SessionProviderFactory.getInitializedProvider().createNamespace(con, ns);
	}

	/*
	 * Destroy a namespace
	 */
	public static void deleteNamespace(Connection con, String ns) throws NamespaceNotFoundException, ApplicationSessionException {
		 // NamespaceNotFoundException is a subclass of ApplicationSessionException, so callers
		 // that need to tell them apart must catch it first.
		 SessionProviderFactory.getInitializedProvider().deleteNamespace(con, ns);
	}

	/*
	 * set the attributes of a namespace
	 */
	public static void setNamespaceAttribute(Connection con, String ns,
			String name, String value) throws NamespaceNotFoundException, ApplicationSessionException {
		 SessionProviderFactory.getInitializedProvider().setNamespaceAttribute(con, ns,
					name, value);
	}

	/*
	 * delete one named attribute of a namespace
	 */
	public static void deleteNamespaceAttribute(Connection con, String ns,
			String name) throws NamespaceNotFoundException, ApplicationSessionException {
		 SessionProviderFactory.getInitializedProvider().deleteNamespaceAttribute(con, ns, name);
	}

	/*
	 * Get the named namespace attribute value
	 */
	public static String getNamespaceAttribute(String ns, String name)
			throws NamespaceNotFoundException, ApplicationSessionException {

		// Takes no Connection, unlike the other namespace calls, so the provider has to find the
		// session itself.
		return SessionProviderFactory.getInitializedProvider()
				.getNamespaceAttribute(ns, name);
	}

	/**
	 * Check Privilege
	 * 
	 * For user mid-tier typical scenarios, the schema may want to check
	 * privileges to ensure that it is safe to allow the end-user to do
	 * something. The information passed in should be sufficient for XS to
	 * identify the end-user and return a boolean specifying whether or not the
	 * end-user has been granted privileges on the object.
	 * 
	 * In general, oracle side applications will like to
	 * 
	 * 1. check about a privilege on a resource 2. check whether a user has
	 * specified roles
	 * 
	 * This API allows the code to ask XS if a privilege on the principal
	 * represented by resource return true or false depending on whether the
	 * privilege is granted
	 * 
	 * @param privilege
	 *            the privilege to check
	 * @param privilegedSchemaName
	 *            the privileged schema name
	 * @return true if the privilege is granted, false otherwise
	 */
	public static boolean checkPrivilege(Connection con, byte[] privilege, String privilegedSchemaName) throws ApplicationSessionException {
		// The privilege arrives as raw bytes and is handed on unchanged.
		return SessionProviderFactory.getInitializedProvider().checkPrivilege(con, privilege, privilegedSchemaName);
	}

}
