// Stand-in for the database vendor's JDBC driver (not available here): its internal connection type.
package oracle.jdbc.internal;

public interface OracleConnection extends oracle.jdbc.OracleConnection {

  /**
   * The physical connection behind this one, or null when this one is physical.
   */
  oracle.jdbc.OracleConnection unwrap();
}
