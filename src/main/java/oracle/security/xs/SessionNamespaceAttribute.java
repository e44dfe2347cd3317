package oracle.security.xs;

/**
 * An attribute of a session namespace.
 */
public interface SessionNamespaceAttribute extends AttributeValue {
}
