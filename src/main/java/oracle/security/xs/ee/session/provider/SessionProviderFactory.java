/*
 * Process-wide registry for the session provider, filter and listener, kept in static fields
 * shared by every caller. getFilter runs first: it creates the filter and listener, and that
 * filter's init then calls getProvider, which checks the configured name and builds and stores the
 * provider. Afterwards getInitializedProvider and getInitializedListener hand these to the service
 * API and session listeners, throwing ApplicationSessionException until getProvider has succeeded.
 */
package oracle.security.xs.ee.session.provider;

import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpSessionListener;

import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.provider.impl.XSSessionFilter;
import oracle.security.xs.ee.session.provider.impl.XSSessionListener;
import oracle.security.xs.ee.session.provider.impl.XSSessionProvider;

public final class SessionProviderFactory 
{
	private static SessionProvider initializedProvider = null;
	private static Filter initializedFilter = null;
	private static HttpSessionListener initializedListener = null;
	private SessionProviderFactory()
	{
		
	}
	
	public static final String PROVIDER_KEY = "session.provider";
	public static final String PROVIDER_DEFAULT = "xs";
	
	
	public synchronized static Filter getFilter(String providerName)
	{
		// Case-insensitive match; any other name returns null and leaves the stored filter and
		// listener untouched.
		if (providerName.equalsIgnoreCase("xs"))
		{
			initializedFilter = new XSSessionFilter();
			initializedListener = new XSSessionListener();
			return initializedFilter;
		}
		return null;
	}
	
	public synchronized static SessionProvider getProvider(Map config) throws ApplicationSessionException
	{
		String providerName = (String) config.get(PROVIDER_KEY);
		// A missing key falls back to the default, so only an explicit non-xs value is rejected,
		// e.g. "ldap" throws while absent or "XS" proceeds.
		if (providerName != null && !PROVIDER_DEFAULT.equalsIgnoreCase(providerName))
		{
			throw new ApplicationSessionException("Unrecognized session proivider. Wrong provider " + providerName + " is specified");			
		}
		
		try
		{
	        // If this throws, the field keeps its earlier value.
	        initializedProvider = XSSessionProvider.getProvider(config); //only xs provider now
		}
		catch (Exception e)
		{
			throw new ApplicationSessionException("Service provider initialization fail.", e);
		}
		return initializedProvider;
	}
	
	public static SessionProvider getInitializedProvider() throws ApplicationSessionException
	{
		if (initializedProvider == null)
			throw new ApplicationSessionException("Service provider has not been initialized properly");
		return initializedProvider;
	}
	
	public static HttpSessionListener getInitializedListener() throws ApplicationSessionException
	{
		if (initializedProvider == null)
		{
			throw new ApplicationSessionException("Service provider has not been initialized properly");
		}
		return initializedListener;
	}
}
