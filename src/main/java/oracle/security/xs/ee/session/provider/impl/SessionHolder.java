/*
 * Keeps a MasterSession per thread; being inheritable, threads started after set begin with their
 * parent's session value.
 */
package oracle.security.xs.ee.session.provider.impl;

import oracle.security.xs.integration.MasterSession;

final class SessionHolder 
{
	private final static ThreadLocal<MasterSession> sessionThreadLocal = new InheritableThreadLocal<MasterSession>();
	
	static void set(MasterSession session) {
		sessionThreadLocal.set(session);
	}

	static void unset() {
		sessionThreadLocal.remove();
	}

	static MasterSession get() {
		return sessionThreadLocal.get();
	}
}
