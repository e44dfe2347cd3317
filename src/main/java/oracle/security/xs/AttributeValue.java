package oracle.security.xs;

/**
 * A namespace attribute's name and value.
 */
public interface AttributeValue {

  String getName();

  String getValue();
}
