package oracle.security.xs.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the session manager: string checks and parameterized SQL.
 */
public final class Utils {

  private Utils() {
  }

  public static boolean isNull(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Strips the double quotes that mark an enterprise user or role name.
   */
  public static String unquote(String s) {
    if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  static int execute(Connection conn, String sql, Object... args) throws SQLException {
    try (PreparedStatement stmt = prepare(conn, sql, args)) {
      return stmt.executeUpdate();
    }
  }

  /**
   * Returns the first column of every row.
   */
  static List<String> query(Connection conn, String sql, Object... args) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (PreparedStatement stmt = prepare(conn, sql, args); ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        values.add(rs.getString(1));
      }
    }
    return values;
  }

  static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
    PreparedStatement stmt = conn.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) {
      stmt.setObject(i + 1, args[i]);
    }
    return stmt;
  }
}
