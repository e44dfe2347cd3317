/*
 * Per-request servlet filter that prepares an XS application session keyed by the HTTP session id
 * before passing the request on. init turns the filter's init parameters into a config map and
 * obtains the provider through SessionProviderFactory, which also stores it for the service API
 * and session listener; destroy shuts that provider down. If init fails the provider stays null
 * and requests go through without session setup.
 */
package oracle.security.xs.ee.session.provider.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.provider.SessionProviderFactory;

/***
 * Session Filter for XS implementation.
 * 
 * Each HTTP requires session setup.
 */
public final class XSSessionFilter implements Filter {	
	
	private XSSessionProvider sessionProvider = null;
	
	private Map config = null;
	
	public XSSessionFilter() {
		
	}
	
	private String getParameter(FilterConfig cfg, String name, String def)
	{
		String p = cfg.getInitParameter(name);
		
		// Blank or whitespace-only values count as unset, so the default applies, e.g. a pool max
		// of "  " becomes the pool max default.
		if (p == null || p.trim().length() == 0)
		{
			return def;
		} else
		{
			return p;
		}
	}
	private String getParameter(FilterConfig cfg, String name)
	{
		return getParameter(cfg, name, null);
	}
	
	private Map buildConfig(FilterConfig cfg)
	{
		Map m = new HashMap();
		// The data source, dispatcher id and dynamic roles have no default and may be stored as
		// null; only the password key and pool sizes get defaults.
		m.put(XSSessionProvider.APPLICATION_DS_KEY, getParameter(cfg, XSSessionProvider.APPLICATION_DS_KEY));
		m.put(XSSessionProvider.DISPATCHER_ID_KEY, getParameter(cfg, XSSessionProvider.DISPATCHER_ID_KEY));
		m.put(XSSessionProvider.DISPATCHER_PWD_KEY_KEY, getParameter(cfg, XSSessionProvider.DISPATCHER_PWD_KEY_KEY, XSSessionProvider.DISPATCHER_PWD_KEY_DEFAULT));
		m.put(XSSessionProvider.DISPATCHER_POOL_MIN_KEY, getParameter(cfg, XSSessionProvider.DISPATCHER_POOL_MIN_KEY, XSSessionProvider.DISPATCHER_POOL_MIN_DEFAULT));
		m.put(XSSessionProvider.DISPATCHER_POOL_MAX_KEY, getParameter(cfg, XSSessionProvider.DISPATCHER_POOL_MAX_KEY, XSSessionProvider.DISPATCHER_POOL_MAX_DEFAULT));
		
		m.put(XSSessionProvider.DYNAMIC_ROLES_KEY, getParameter(cfg, XSSessionProvider.DYNAMIC_ROLES_KEY));
		return m;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		XSSessionUtil.info("XSSessionFilter.init, begin");
		this.config = buildConfig(filterConfig);
		try {
			this.sessionProvider = (XSSessionProvider) SessionProviderFactory.getProvider(config);
		} catch (ApplicationSessionException e) {
			// The error is logged, not rethrown, so the container still brings the filter into
			// service without a provider.
			XSSessionUtil.error("XSSessionFilter.doFilter, error", e);
		}
		
		XSSessionUtil.info("XSSessionFilter.init, done");
	}
	@Override
	public void destroy() {
		XSSessionUtil.info("XSSessionFilter.destroy, begin");
		try {
			// the provider is missing when init failed
			if (this.sessionProvider != null) {
				this.sessionProvider.destroy();
			}
		} catch (ApplicationSessionException e) {
			XSSessionUtil.error("XSSessionFilter.destroy, error", e);
		}
		
		XSSessionUtil.info("XSSessionFilter.destroy, done");
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {

		// getSession() creates an HTTP session when none exists, so every request has an id to key
		// the XS session by.
		XSSessionUtil.debug("XSSessionFilter.doFilter, jsessionid="+((HttpServletRequest)req).getSession().getId()+" url="+((HttpServletRequest)req).getRequestURL());
		try 
		{
			if (this.sessionProvider != null) {
				this.sessionProvider.setupSession(((HttpServletRequest) req).getSession().getId(), null);
			}
		}
		catch (ApplicationSessionException e)
	    {
	      XSSessionUtil.error("XSSessionFilter.doFilter, error ", e);
	      // Setup failure stops the request here; the chain is not invoked.
	      throw new ServletException("Application session setup failed", e);
	    }
	
		chain.doFilter(req, resp);
	
		
		XSSessionUtil.debug("XSSessionFilter.doFilter, done", null);
	}
}
