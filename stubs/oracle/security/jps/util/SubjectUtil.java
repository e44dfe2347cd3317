// Stand-in for the platform security services' subject utilities (not available here). The
// Subject is the one the current access-control context runs as; in it, the enterprise roles are
// PrincipalHolders and the user is the first other principal that is not an application role.
// A user's GUID is its name.
package oracle.security.jps.util;

import java.security.AccessController;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;

public final class SubjectUtil {

  private SubjectUtil() {
  }

  @SuppressWarnings("removal")
  public static Subject getCurrentSubject() {
    return Subject.getSubject(AccessController.getContext());
  }

  /**
   * Returns null when there is no Subject or no user in it.
   */
  public static PrincipalHolder getUserPrincipalHolder(Subject subject) {
    if (subject != null) {
      for (Principal p : subject.getPrincipals()) {
        if (!(p instanceof PrincipalHolder) && !(p instanceof JpsApplicationRole)) {
          return new PrincipalHolder(p.getName(), p.getName());
        }
      }
    }
    return null;
  }

  public static Set<PrincipalHolder> getRolePrincipalHolder(Subject subject) {
    return subject.getPrincipals(PrincipalHolder.class);
  }
}
