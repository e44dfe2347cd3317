package oracle.security.xs.internal;

import oracle.security.xs.AttributeValue;

/**
 * A copy of a namespace attribute kept by a master session. firstRead marks an attribute that
 * has a first-read or modify event.
 */
final class AttributeHolder implements AttributeValue {

  private final String name;
  private final String value;
  private final boolean firstRead;

  AttributeHolder(String name, String value, boolean firstRead) {
    this.name = name;
    this.value = value;
    this.firstRead = firstRead;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
