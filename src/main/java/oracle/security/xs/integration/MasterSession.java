package oracle.security.xs.integration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.security.xs.NamespaceValue;
import oracle.security.xs.XSException;

/**
 * An application session as the web tier keeps it across requests. It is attached to one
 * connection after another, and its namespace calls act on the session attached to the
 * connection they are given.
 */
public interface MasterSession {

  String getId();

  String getUser();

  String getCookie();

  Collection<NamespaceValue> getNamespaces();

  void createNamespace(Connection connection, String namespace) throws SQLException, XSException;

  void deleteNamespace(Connection connection, String namespace) throws SQLException, XSException;

  void setNamespaceAttribute(Connection connection, String namespace, String attributeName, String attributeValue)
      throws SQLException, XSException;

  void deleteNamespaceAttribute(Connection connection, String namespace, String attributeName) throws SQLException, XSException;

  String getNamespaceAttribute(Connection connection, String namespace, String attributeName) throws SQLException, XSException;

  boolean checkAcl(Connection connection, byte[] acl, String privilege) throws SQLException, XSException;
}
