package oracle.security.xs.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.security.xs.XSSessionManager;
import oracle.security.xs.XSSessionManagerException;

/**
 * The live session managers of this process, by dispatcher id, so that a session reaches the
 * manager that owns it.
 */
final class SessionManagerCache {

  private static final Map<String, XSSessionManager> managers = new ConcurrentHashMap<String, XSSessionManager>();

  private SessionManagerCache() {
  }

  static void put(String dispatcherSid, XSSessionManager manager) {
    managers.put(dispatcherSid, manager);
  }

  static void remove(String dispatcherSid) {
    managers.remove(dispatcherSid);
  }

  static XSSessionManager get(String dispatcherSid) throws XSSessionManagerException {
    XSSessionManager manager = managers.get(dispatcherSid);
    if (manager == null) {
      throw new XSSessionManagerException("no session manager for dispatcher " + dispatcherSid);
    }
    return manager;
  }
}
