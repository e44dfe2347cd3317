package oracle.security.xs.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oracle.security.xs.ExternalRole;
import oracle.security.xs.Role;

/**
 * What the session manager caches of a session under its id: the roles enabled in it at its last
 * attachment, and the external roles it was attached with.
 */
final class SessionInfo {

  private String key;
  Map<String, Role> enabledRoleNamesHT = new Hashtable<String, Role>();
  private Map<String, ExternalRole> externalRoles = new HashMap<String, ExternalRole>();

  SessionInfo(String key) {
    this.key = key;
  }

  String getKey() {
    return key;
  }

  void setKey(String key) {
    this.key = key;
  }

  Map<String, ExternalRole> getExternalRoles() {
    return externalRoles;
  }

  void setExternalRoles(Collection<ExternalRole> roles) {
    Map<String, ExternalRole> m = new HashMap<String, ExternalRole>();
    for (ExternalRole role : roles) {
      m.put(role.getName(), role);
    }
    externalRoles = m;
  }

  void copyCachedRoles(SessionInfo cached) {
    externalRoles = new HashMap<String, ExternalRole>(cached.externalRoles);
    enabledRoleNamesHT.putAll(cached.enabledRoleNamesHT);
  }
}
