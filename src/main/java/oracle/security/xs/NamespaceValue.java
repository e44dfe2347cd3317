package oracle.security.xs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A namespace with all of its attributes, as a session is created or attached with it.
 */
public final class NamespaceValue {

  private final String namespace;
  private final Collection<AttributeValue> attributes;

  public NamespaceValue(String namespace, Collection<? extends AttributeValue> attributes) {
    this.namespace = namespace;
    this.attributes = new ArrayList<AttributeValue>(attributes);
  }

  public String getNamespace() {
    return namespace;
  }

  public Collection<AttributeValue> getAttributes() {
    return attributes;
  }
}
