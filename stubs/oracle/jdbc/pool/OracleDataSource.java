// Stand-in for the database vendor's JDBC driver (not available here): its DataSource, on H2's.
// Every connection is a physical one that implements oracle.jdbc.internal.OracleConnection. With
// connection caching enabled, at most MaxLimit of them are open at a time.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import oracle.jdbc.internal.OracleConnection;

/**
 * Hands out H2 connections behind an OracleConnection proxy whose no-argument unwrap gives null,
 * so each counts as physical; with caching on, an open count refuses any connection past MaxLimit,
 * and close ends the physical connection rather than keeping it for reuse as the vendor's cache
 * does.
 */
public class OracleDataSource implements DataSource {

  private final JdbcDataSource h2 = new JdbcDataSource();
  private boolean cachingEnabled = false;
  private int maxLimit = Integer.MAX_VALUE;
  private final AtomicInteger open = new AtomicInteger();

  public void setUser(String user) {
    h2.setUser(user);
  }

  public void setPassword(String password) {
    h2.setPassword(password);
  }

  public void setURL(String url) {
    h2.setURL(url);
  }

  public void setConnectionCachingEnabled(boolean enabled) {
    cachingEnabled = enabled;
  }

  public void setConnectionCacheProperties(Properties properties) {
    maxLimit = Integer.parseInt(properties.getProperty("MaxLimit", String.valueOf(Integer.MAX_VALUE)));
  }

  @Override
  public Connection getConnection() throws SQLException {
    return wrap(h2.getConnection());
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    return wrap(h2.getConnection(user, password));
  }

  private Connection wrap(Connection physical) throws SQLException {
    if (cachingEnabled && open.incrementAndGet() > maxLimit) {
      open.decrementAndGet();
      physical.close();
      throw new SQLException("connection cache limit of " + maxLimit + " reached");
    }
    return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] {OracleConnection.class},
        (proxy, method, args) -> {
          if (method.getName().equals("unwrap") && method.getParameterCount() == 0) {
            return null;
          }
          if (method.getName().equals("close") && cachingEnabled && !physical.isClosed()) {
            open.decrementAndGet();
          }
          try {
            return method.invoke(physical, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  @Override
  public PrintWriter getLogWriter() {
    return h2.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    h2.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) {
    h2.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() {
    return h2.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() {
    return h2.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> type) throws SQLException {
    return h2.unwrap(type);
  }

  @Override
  public boolean isWrapperFor(Class<?> type) throws SQLException {
    return h2.isWrapperFor(type);
  }
}
