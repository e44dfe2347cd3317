// Stand-in for the platform security services' credential store (not available here). It reads a
// properties file named by the system property oracle.security.jps.credstore.file, where the
// credential of map m and key k is given as m.k.user and m.k.password.
package oracle.security.jps.service.credstore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.security.jps.JpsException;

public class CredentialStore {

  public static final String FILE_PROPERTY = "oracle.security.jps.credstore.file";

  /**
   * Returns null when the store holds no credential for the map and key.
   */
  public PasswordCredential getCredential(String map, String key) throws JpsException {
    String file = System.getProperty(FILE_PROPERTY);
    if (file == null) {
      throw new JpsException("the system property " + FILE_PROPERTY + " names no credential store file");
    }
    Properties credentials = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      credentials.load(in);
    } catch (IOException e) {
      throw new JpsException("cannot read the credential store " + file + ": " + e);
    }
    String user = credentials.getProperty(map + "." + key + ".user");
    String password = credentials.getProperty(map + "." + key + ".password");
    return user == null || password == null ? null : new PasswordCredential(user, password.toCharArray());
  }
}
