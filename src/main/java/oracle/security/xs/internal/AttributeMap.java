package oracle.security.xs.internal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.xs.AttributeValue;

/**
 * A master session's copy of one namespace: its attributes by name, and the ACL of its template.
 */
final class AttributeMap {

  private final Map<String, AttributeValue> attributes = new LinkedHashMap<String, AttributeValue>();
  private final byte[] acl;

  AttributeMap(Collection<AttributeValue> attributes, byte[] acl) {
    for (AttributeValue attribute : attributes) {
      this.attributes.put(attribute.getName(), attribute);
    }
    this.acl = acl;
  }

  Collection<AttributeValue> getAttributes() {
    return attributes.values();
  }

  AttributeValue getAttribute(String name) {
    return attributes.get(name);
  }
}
