// Stand-in for the platform security services (not available here): finds a service by its type.
// The credential store is the one service this stand-in has.
package oracle.security.jps.service;

import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredentialStore;

public class ServiceLocator {

  public <T> T lookup(Class<T> type) throws JpsException {
    if (type != CredentialStore.class) {
      throw new JpsException("no service of type " + type.getName());
    }
    return type.cast(new CredentialStore());
  }
}
