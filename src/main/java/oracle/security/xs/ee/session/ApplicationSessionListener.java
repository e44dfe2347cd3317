/*
 * Container-registered session listener that forwards session-destroyed events to the listener
 * held by SessionProviderFactory, so cleanup runs only once the provider is set up; creation
 * events are ignored.
 */
package oracle.security.xs.ee.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import oracle.security.xs.ee.session.provider.SessionProviderFactory;
import oracle.security.xs.ee.session.provider.impl.XSSessionUtil;

/**
 * Implementation for HttpSessionListener 
 */
public final class ApplicationSessionListener implements HttpSessionListener {

	/**
	 * Constructor
	 */
	public ApplicationSessionListener() {
	}

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		//do nothing now
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		try {
			HttpSessionListener l = SessionProviderFactory.getInitializedListener(); //only xs listener now 
			l.sessionDestroyed(event);
		} catch (ApplicationSessionException e) {
			// Logged rather than rethrown, so the container's session teardown goes on when the
			// provider is not yet initialized.
			XSSessionUtil.error("Fail to initialize ApplicationSessionListerner.", e);
		}
	}
}
