/*
 * Keeps the attributes of one session namespace in memory, keyed by name, and records through the
 * modified flag that something changed. load fills the map from stored values with no check and
 * leaves modified alone. createAttributeInternal, setAttributeInternal and deleteAttributeInternal
 * first ask the owning session to check MODIFY_ATTRIBUTE for this namespace, passing the trusted
 * flag on, and set modified only after the change has gone through. delete only sets flags and
 * leaves the attributes in place.
 */
package oracle.security.xs.internal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.xs.InvalidXSAttributeException;
import oracle.security.xs.SessionNamespace;
import oracle.security.xs.SessionNamespaceAttribute;
import oracle.security.xs.XSException;

/**
 * A namespace of an attached session. Changes stay here, marked as modified, until the session is
 * saved. A change that is not trusted needs MODIFY_ATTRIBUTE from the ACL of the namespace's
 * template, where it has one.
 */
final class SessionNamespaceImpl implements SessionNamespace {

  private final SessionImpl session;
  private final String name;
  private final byte[] acl;
  /**
   * LinkedHashMap keeps first-insertion order, so getAttributes lists attributes in that order;
   * putting an existing name again replaces its entry in place.
   */
  private final Map<String, SessionNamespaceAttributeImpl> attributes = new LinkedHashMap<String, SessionNamespaceAttributeImpl>();
  private boolean deleted = false;
  /**
   * Set by delete and by each write method; nothing in this class clears it.
   */
  boolean modified = false;

  SessionNamespaceImpl(SessionImpl session, String name, byte[] acl) {
    this.session = session;
    this.name = name;
    this.acl = acl;
  }

  public String getName() {
    return name;
  }

  byte[] getACL() {
    return acl;
  }

  boolean isDeleted() {
    return deleted;
  }

  void delete() {
    deleted = true;
    modified = true;
  }

  public SessionNamespaceAttribute getAttribute(String attributeName) throws InvalidXSAttributeException {
    SessionNamespaceAttributeImpl attribute = attributes.get(attributeName);
    if (attribute == null) {
      throw new InvalidXSAttributeException("Invalid attribute " + attributeName + " in namespace " + name);
    }
    return attribute;
  }

  public Collection<SessionNamespaceAttribute> getAttributes() {
    // A new list each call, so adding to or removing from it does not touch the namespace.
    return new ArrayList<SessionNamespaceAttribute>(attributes.values());
  }

  /**
   * Loads an attribute as the database holds it.
   */
  void load(String attributeName, String value) {
    // The event is null, so neither event predicate holds for a loaded attribute.
    attributes.put(attributeName, new SessionNamespaceAttributeImpl(attributeName, value, null));
  }

  void setAttributeInternal(String attributeName, String value, boolean trusted) throws SQLException, XSException {
    // The privilege check runs before the lookup; when the check passes and the name is unknown,
    // getAttribute throws InvalidXSAttributeException and modified stays as it was.
    session.checkPrivilege(this, trusted, Constants.MODIFY_ATTRIBUTE);
    ((SessionNamespaceAttributeImpl) getAttribute(attributeName)).setValue(value);
    modified = true;
  }

  void createAttributeInternal(String attributeName, String value, String event, boolean trusted) throws SQLException, XSException {
    session.checkPrivilege(this, trusted, Constants.MODIFY_ATTRIBUTE);
    attributes.put(attributeName, new SessionNamespaceAttributeImpl(attributeName, value, event));
    modified = true;
  }

  void deleteAttributeInternal(String attributeName, boolean trusted) throws SQLException, XSException {
    session.checkPrivilege(this, trusted, Constants.MODIFY_ATTRIBUTE);
    // Called only for its exception, so deleting an unknown name fails instead of silently doing
    // nothing.
    getAttribute(attributeName);
    attributes.remove(attributeName);
    modified = true;
  }
}
