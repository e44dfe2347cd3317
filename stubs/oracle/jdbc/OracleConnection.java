// Stand-in for the database vendor's JDBC driver (not available here): its connection type.
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
