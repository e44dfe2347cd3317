package oracle.security.xs;

import java.util.Collection;

/**
 * A namespace of a session.
 */
public interface SessionNamespace {

  String getName();

  /**
   * Throws InvalidXSAttributeException when the namespace has no attribute of that name.
   */
  SessionNamespaceAttribute getAttribute(String name) throws InvalidXSAttributeException;

  Collection<SessionNamespaceAttribute> getAttributes();
}
