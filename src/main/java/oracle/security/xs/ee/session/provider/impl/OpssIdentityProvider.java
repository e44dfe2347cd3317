/*
 * Builds the XS external user and roles from the current OPSS security subject via SubjectUtil.
 * getUser turns the subject's user principal into an ExternalUser, falling back to the XSGUEST
 * identity when no user principal is found, and getRoles collects both enterprise roles and JPS
 * application roles into one set. Names and GUIDs pass through XSSessionUtil.patchGuid before use,
 * and attribute lookup is not supported.
 */
package oracle.security.xs.ee.session.provider.impl;

import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.util.PrincipalHolder;
import oracle.security.jps.util.SubjectUtil;
import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.XSPrincipalException;
import oracle.security.xs.ee.session.ApplicationSessionException;

final class OpssIdentityProvider implements IdentityProvider
{
	//in case that cannot get user from opss subject, set user to be XSGUEST with the quoted uuid "XSGUEST"
	private final static String ANONYMOUS_USER = "XSGUEST";
	private final static String ANONYMOUS_USER_UUID = "\"XSGUEST\"";
	
	@Override
	public ExternalUser getUser() throws ApplicationSessionException {
		Subject subject = SubjectUtil.getCurrentSubject();
		ExternalUser user = null;
		try 
		{
			PrincipalHolder ph = SubjectUtil.getUserPrincipalHolder(subject);
			if (ph != null)
			{
				String uuid = XSSessionUtil.patchGuid(ph.getGUID());
				String name = XSSessionUtil.patchGuid(ph.getName());
				//do not add "", otherwise they will become part of the user/role name
				user = new ExternalUser(name, uuid);
			}
		} 
		catch (Exception e) 
		{
			XSSessionUtil.error("error in getting user", e);
			// Any failure reading the principal, including ExternalUser construction, is logged
			// and wrapped, so the anonymous fallback is used only when no holder exists, not on
			// error.
			throw new ApplicationSessionException(e);
		}
		
		if (user == null)
		{
			try {
				// must be enclosed in quotes to refer to enterprise USER
				user = new ExternalUser(ANONYMOUS_USER, ANONYMOUS_USER_UUID);
			} catch (XSPrincipalException e) 
			{
				XSSessionUtil.error("error in construct external user ", e);
				throw new ApplicationSessionException(e);
			}
		}
		return user;
	}
	
	@Override
	public Set<ExternalRole> getRoles() {
		Subject subject = SubjectUtil.getCurrentSubject();
		Set<ExternalRole> r = null;
		// Without a current subject the result is null, not an empty set; with a subject it is a
		// set that may be empty.
		if (subject != null) {
			r = new HashSet<ExternalRole>();
			// enterprise role
			Set<PrincipalHolder> roles = SubjectUtil.getRolePrincipalHolder(subject);
			if (roles != null) {
				for (PrincipalHolder ph : roles) {
					String uuid = XSSessionUtil.patchGuid(ph.getGUID());
					String name = XSSessionUtil.patchGuid(ph.getName());
					XSSessionUtil.debug("OpssIdentityProvider.getRoles, enterprise role name="+name+" guid="+uuid);
					try {
						ExternalRole role;
						// With no GUID the name doubles as the id, e.g. name SALES with a null
						// GUID gives ExternalRole(SALES, SALES).
						if (uuid == null)
						{
							role = new ExternalRole(name, name); 
						} else
						{
							role = new ExternalRole(name, uuid);
						}
						r.add(role);
					} catch (XSPrincipalException e) {
						e.printStackTrace();
					}
				}
			}
			
			// jps role
			Set<Principal> set = subject.getPrincipals();
			if (set != null) {
				Iterator i = set.iterator();
				while (i.hasNext()) {
					Object o = i.next();
					XSSessionUtil.debug("OpssIdentityProvider.getRoles, got app role ="+o, null);
					
					// Only JpsApplicationRole principals become roles; other principals, such as
					// the user principal, are only logged.
					if (o instanceof JpsApplicationRole) {
						JpsApplicationRole jar = (JpsApplicationRole) o;
						String uuid = XSSessionUtil.patchGuid(jar.getGuid());
						String name = XSSessionUtil.patchGuid(jar.getName());
						
						try {
							ExternalRole role;
							if (uuid == null)
							{
								role = new ExternalRole(name, name); //jps app role only have name, guid is set to be the same  
							} else
							{
								role = new ExternalRole(name, uuid);
							}
							r.add(role);
						} catch (XSPrincipalException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return r;
	}

	@Override
	public Map<String, String> getAttributes() 
	{
		// Always throws, so callers of IdentityProvider.getAttributes cannot use this
		// implementation.
		throw new UnsupportedOperationException();
	}
}
