package oracle.security.xs.internal;

import java.util.Collection;
import java.util.Map;

import oracle.security.xs.ExternalRole;

/**
 * Role comparisons for the session manager.
 */
final class SessionUtil {

  private SessionUtil() {
  }

  /**
   * True when the collection holds exactly the roles of the map; a null collection holds none.
   */
  static boolean compareRoleCollectionWithMap(Collection<ExternalRole> roles, Map<String, ExternalRole> map) {
    if (roles == null) {
      return map.isEmpty();
    }
    return roles.size() == map.size() && map.values().containsAll(roles);
  }
}
