// Stand-in for the platform security services (not available here): the entry to their services.
package oracle.security.jps.service;

public final class JpsServiceLocator {

  private JpsServiceLocator() {
  }

  public static ServiceLocator getServiceLocator() {
    return new ServiceLocator();
  }
}
