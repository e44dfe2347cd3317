package oracle.security.xs.ee.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.security.xs.ee.session.provider.SessionProviderFactory;

/**
 * Oracle Database Application Schema Controller servlet filter
 */
public final class ApplicationSessionFilter implements Filter{
	private Filter delegatee;
	
	public ApplicationSessionFilter() {
	}

	/**
	 * initialize the filter based on the FilterConfig  
	 */
	@Override
	public void init(FilterConfig config) throws ServletException 
	{
		// getFilter also creates the listener, so the session listener has nothing to return until
		// this filter has been initialized.
		delegatee = SessionProviderFactory.getFilter("xs"); // only xs filter is available
		delegatee.init(config);
	}

	/**
	 * clean the filter
	 */
	@Override
	public void destroy(){
		// Clearing the field means a call to doFilter after destroy fails fast instead of reaching
		// a torn-down provider.
		delegatee.destroy();
		delegatee = null;
	}

	/**
	 * delegate the filter execution to appropriate filter
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Throws NullPointerException if init was never called.
		delegatee.doFilter(request, response, chain);		
	}
}
