/*
 * Abstraction over where the external user, role set and attribute map for an XS session come
 * from; every method may fail with ApplicationSessionException.
 */
package oracle.security.xs.ee.session.provider.impl;

import java.util.Map;
import java.util.Set;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.ExternalUser;
import oracle.security.xs.ee.session.ApplicationSessionException;

/*
 * The generic interface for identity provider
 */
interface IdentityProvider 
{

	ExternalUser getUser() throws ApplicationSessionException;
	
	Set<ExternalRole> getRoles() throws ApplicationSessionException;

	Map<String, String> getAttributes() throws ApplicationSessionException;
}
