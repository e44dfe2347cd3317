/*
 * Holds one name and value of a session namespace plus an optional event tag. Only the value can
 * change after construction, and the two predicates report whether the tag is exactly FIRSTREAD or
 * MODIFY.
 */
package oracle.security.xs.internal;

import oracle.security.xs.SessionNamespaceAttribute;

/**
 * An attribute of a session namespace, with the event, if any, that it was created with.
 */
final class SessionNamespaceAttributeImpl implements SessionNamespaceAttribute {

  /**
   * Events are compared to these strings exactly, so a null or lower-case event matches neither
   * predicate.
   */
  static final String FIRSTREAD_EVENT = "FIRSTREAD";
  static final String MODIFY_EVENT = "MODIFY";

  private final String name;
  private String value;
  private final String event;

  SessionNamespaceAttributeImpl(String name, String value, String event) {
    this.name = name;
    this.value = value;
    this.event = event;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  void setValue(String value) {
    this.value = value;
  }

  boolean hasFirstreadEvent() {
    return FIRSTREAD_EVENT.equals(event);
  }

  boolean hasModifyEvent() {
    return MODIFY_EVENT.equals(event);
  }
}
