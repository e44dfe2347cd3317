// Stand-in for the application server's part (its security layer is not rebuilt here): runs each
// request as the container's authenticated Subject, which holds the signed-in user's principal
// and, as PrincipalHolders, those of the roles named by the init-param "roles" that the container
// gives the user. A request nobody signed in for runs with no Subject.
package container;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.security.jps.util.PrincipalHolder;

public final class RunAsSubjectFilter implements Filter {

  private String[] roles;

  @Override
  public void init(FilterConfig config) {
    roles = config.getInitParameter("roles").split(",");
  }

  @Override
  @SuppressWarnings("removal")
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    Principal user = request.getUserPrincipal();
    if (user == null) {
      chain.doFilter(req, resp);
      return;
    }
    Subject subject = new Subject();
    subject.getPrincipals().add(user);
    for (String role : roles) {
      if (request.isUserInRole(role)) {
        subject.getPrincipals().add(new PrincipalHolder(role, role));
      }
    }
    try {
      Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
        chain.doFilter(req, resp);
        return null;
      });
    } catch (PrivilegedActionException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw (ServletException) e.getCause();
    }
  }

  @Override
  public void destroy() {
  }
}
