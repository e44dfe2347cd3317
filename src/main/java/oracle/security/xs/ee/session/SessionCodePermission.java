package oracle.security.xs.ee.session;

import java.security.BasicPermission;

/**
 * Permission for trusted code to attach the session with one more request-scoped dynamic role; the
 * name is that role, as a policy file grants it.
 */
public final class SessionCodePermission extends BasicPermission
{
	public static final String ATTACH_ACTION = "attach";

	public SessionCodePermission(String code, String action) {
		super(code, action);
	}
}
