/*
 * Drops an HTTP session's entry from the XS provider's session cache when the container destroys
 * that session; session creation is ignored.
 */
package oracle.security.xs.ee.session.provider.impl;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.provider.SessionProviderFactory;

/**
 * implementation of listener for XS 
 */
public final class XSSessionListener implements HttpSessionListener{

	public XSSessionListener() {

	}

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		//do nothing now
	}
	
	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		try {
			((XSSessionProvider)SessionProviderFactory.getInitializedProvider()).removeFromSessionCache(event.getSession().getId());
		} catch (ApplicationSessionException e) 
		{				
			// An uninitialized provider only prints a trace, so session teardown is not
			// interrupted.
			e.printStackTrace();
		}	
	}

}
