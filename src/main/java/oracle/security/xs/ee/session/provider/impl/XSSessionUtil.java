/*
 * Static helpers shared by the session provider. They quote GUIDs, split the dynamic role setting,
 * and fetch a connection from a datasource looked up in JNDI. They also log through one
 * java.util.logging logger at FINE, INFO or SEVERE, and error also writes to standard error.
 */
package oracle.security.xs.ee.session.provider.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.security.xs.ee.session.ApplicationSessionException;

public final class XSSessionUtil {
	  
  private static Logger logger = Logger.getLogger("oracle.security.xs.ee");
  
  /* Add quotes to guid */
  static String patchGuid(String guid)
  {
	  // For example abc becomes "abc" with the quotes included, the same form assertSession
	  // compares against; null stays null.
	  if (guid != null)
	  {
	    return "\"" + guid + "\"";
	  }
	  return null;
  }
  
  static Collection<String> parseDynamicRoles(String droles)
  {
	  // Splits on commas with no trimming, so "a, b" gives [a,  b] with a leading space. Trailing
	  // empty strings are dropped, so "a,b," gives [a, b], while "" gives [""]. The returned list
	  // has a fixed size.
	  String[] single = droles.split(",");
	  
	  return Arrays.asList(single);
  }  
  
  /**
   * Returns null when the JNDI lookup yields null. Naming and SQL failures are logged and wrapped
   * in ApplicationSessionException. The naming context is closed in finally, where a close failure
   * is only logged.
   */
  public static Connection getConnection (String jndiName) 
	      throws ApplicationSessionException
	  {
	    DataSource ds = null;
	    Connection conn = null;
	    InitialContext ctx = null;

	    try {
	      ctx = new InitialContext();
	      ds = (DataSource) ctx.lookup(jndiName);
	      if (ds != null) {
	        try {
	          conn = ds.getConnection ();
	        } 
	        catch (SQLException ex) {
	          error(ex.getMessage(), ex);
	          throw new ApplicationSessionException(ex);
	        }
	      }
	      return conn;
	    }
	    catch (NamingException ex) { 
			error(ex.getMessage(), ex);
			throw new ApplicationSessionException(ex);
	    }
	    finally {
	      try {
	        if (ctx != null) ctx.close();
	      }
	      catch (NamingException ex) {
	        error(ex.getMessage(), ex);
	      }
	    }
	  }
  
  // The default logging configuration is used.
  public static void debug(String info, Exception e) {
    logger.log(Level.FINE, info, e);
  }
  public static void debug(String info) {
    debug(info, null);
  }

  public static void info(String info) {
    info(info, null);
  }
  public static void info(String info, Exception e) {
    logger.log(Level.INFO, info,e);
  }

  // print error message and stack trace to std err.
  public static void error(String info, Exception e) {
    // The message and stack trace go to standard error as well as to the logger at SEVERE, so
    // errors appear even when logging is not configured to show them.
    System.err.println(info);
    if(e != null) {
      e.printStackTrace();
    }
    logger.log(Level.SEVERE, info, e);
  }
  public static void error(String info) {
    error(info, null);
  }
}
