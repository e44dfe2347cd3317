/*
 * Starts the example web application in an embedded Jetty server on a free port and drives it over
 * HTTP as signed-in or anonymous visitors, each with its own cookie store. Response bodies are
 * parsed for the session id, user and roles that the attached connection reports, so tests can
 * compare sessions across requests, users and HTTP sessions. Other tests reach inside the webapp:
 * they switch the thread's context class loader to the webapp's so the provider factory and its
 * JNDI lookups resolve there. They then call the provider and the service directly on an APP
 * connection of their own to the in-memory H2 database.
 */
package oracle.security.xs.ee.session.provider.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jdbc.pool.OracleDataSource;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.util.PrincipalHolder;
import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.ApplicationSessionService;
import oracle.security.xs.ee.session.provider.SessionProviderFactory;
import oracle.security.xs.integration.MasterSession;

/**
 * The example web application in Jetty, as the start command runs it: the filter, the listener
 * and the service.
 */
public class ExampleWebAppTest {

  /**
   * Captures three groups from a line such as session=S1 user=alice roles=[APP_SESSION_ROLE,
   * EMPLOYEE]: the id, the user, and the comma-separated roles without their brackets.
   */
  private static final Pattern SESSION = Pattern.compile("session=(\\S+) user=(\\S+) roles=\\[([^\\]]*)\\]");

  private static Server server;
  private static WebAppContext webapp;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port; Visitor reads the real one from the first connector
    // on each request.
    server = new Server(0);
    // Adds Jetty's env and plus configurations after the fragment configuration, so the webapp's
    // JNDI entries, such as the data source looked up under java:comp/env, are bound when it
    // starts.
    Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
        "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    // Served straight from the source directory at context path /.
    webapp = new WebAppContext("src/main/webapp", "/");
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** A visitor with its own cookies, signed in as user or anonymous when user is null */
  private static final class Visitor {
    /**
     * The CookieManager keeps JSESSIONID between requests of one visitor, so its repeat calls
     * reach the same HTTP session, while separate visitors never share a cookie.
     */
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    final String user;

    Visitor(String user) {
      this.user = user;
    }

    String get(String query) throws Exception {
      // Anonymous visitors call / and signed-in ones call /app with Basic credentials whose
      // password equals the user name, e.g. alice:alice encoded in Base64.
      String path = user == null ? "/" : "/app";
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path + "?" + query));
      if (user != null) {
        request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
      }
      HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
      // The body is the assertion message, so a failed request shows what the page printed.
      assertEquals(response.body(), 200, response.statusCode());
      return response.body();
    }

    /** session id, user and roles that the attached connection sees */
    String[] sees(String query) throws Exception {
      String body = get(query);
      Matcher m = SESSION.matcher(body);
      // find rather than matches, because the body holds other lines around the session line.
      assertTrue(body, m.find());
      return new String[] {m.group(1), m.group(2), m.group(3)};
    }

    String httpSession() {
      for (HttpCookie cookie : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies()) {
        if (cookie.getName().equals("JSESSIONID")) {
          // Drops everything from the first dot, e.g. abc123.node0 becomes abc123, so the value
          // can be handed to setupSession as the cookie.
          return cookie.getValue().replaceAll("\\..*", "");
        }
      }
      throw new AssertionError("no HTTP session");
    }
  }

  /** Sets the session up on this thread as the filter does for a request, with the webapp's JNDI */
  private static MasterSession setupSession(String cookie) throws Exception {
    // Without this the provider factory and JNDI lookups would resolve through the test's class
    // loader rather than the webapp's.
    Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
    ((XSSessionProvider) SessionProviderFactory.getInitializedProvider()).setupSession(cookie, null);
    // setupSession leaves the master session in the thread's SessionHolder, and this returns it
    // from there.
    return SessionHolder.get();
  }

  private static Connection appConnection() throws Exception {
    // A fresh connection as APP to the in-memory H2 database named xs, used for direct service
    // calls outside any request.
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:h2:mem:xs");
    ds.setUser("APP");
    ds.setPassword("app");
    return ds.getConnection();
  }

  @Test
  public void filterStartsTheProviderAndItsDestroyStopsTheManager() throws Exception {
    // Setting up a session first also installs the webapp class loader on this thread for the
    // direct calls below.
    setupSession("lifecycle");
    Map<String, String> config = new HashMap<String, String>();
    config.put(XSSessionProvider.APPLICATION_DS_KEY, "java:comp/env/jdbc/AppDS");
    ((XSSessionProvider) XSSessionProvider.getProvider(config)).destroy();
    Path wrong = Files.createTempFile("credentials", ".properties");
    // A credential file with a wrong dispatcher password, so the new provider's session manager
    // cannot sign in and getProvider must throw.
    Files.write(wrong, "oracle.rdbms.ras.default.user=XSDISPATCHER\noracle.rdbms.ras.default.password=wrong\n".getBytes(StandardCharsets.UTF_8));
    // setProperty returns the previous value, which the finally block puts back for the later
    // tests.
    String store = System.setProperty(CredentialStore.FILE_PROPERTY, wrong.toString());
    try {
      XSSessionProvider.getProvider(config);
      fail("a provider whose session manager cannot start");
    } catch (ApplicationSessionException expected) {
    } finally {
      System.setProperty(CredentialStore.FILE_PROPERTY, store);
    }
    try (Connection con = appConnection()) {
      ApplicationSessionService.attachSession(con);
      ApplicationSessionService.detachSession(con);
      // Stopping the server stops the webapp and its filter; the next attach must then fail with
      // an XSSessionManagerException as its cause.
      server.stop();
      try {
        ApplicationSessionService.attachSession(con);
        fail("the manager was shut down");
      } catch (ApplicationSessionException e) {
        assertTrue(e.getCause().toString(), e.getCause().toString().contains("XSSessionManagerException"));
      } finally {
        // Restarted in finally so the final request here and the later tests have a running
        // server.
        server.start();
      }
    }
    // A fresh anonymous request after the restart is attached as XSGUEST, so a working provider
    // came back with the server.
    assertEquals("XSGUEST", new Visitor(null).sees("call=attach")[1]);
  }

  @Test
  public void eachSignedInUserGetsASessionWithTheirRolesAndTheDynamicRole() throws Exception {
    Visitor alice = new Visitor("alice");
    String[] first = alice.sees("call=attach");
    assertEquals("alice", first[1]);
    // The roles are listed alphabetically: the dynamic session role plus the enterprise roles of
    // the signed-in user.
    assertEquals("APP_SESSION_ROLE, EMPLOYEE, MANAGER", first[2]);
    // Same cookie store, same HTTP session, so the second request must reuse the first database
    // session.
    assertEquals("a repeat request keeps the session", first[0], alice.sees("call=attach")[0]);

    String[] bob = new Visitor("bob").sees("call=attach");
    assertEquals("bob", bob[1]);
    assertEquals("APP_SESSION_ROLE, EMPLOYEE", bob[2]);
    assertNotEquals(first[0], bob[0]);

    // The anonymous visitor runs as XSGUEST with only the dynamic session role.
    String[] anonymous = new Visitor(null).sees("call=attach");
    assertEquals("XSGUEST", anonymous[1]);
    assertEquals("APP_SESSION_ROLE", anonymous[2]);
  }

  @Test
  public void endOfTheHttpSessionDropsTheCachedSession() throws Exception {
    Visitor visitor = new Visitor(null);
    visitor.get("call=attach");
    // Calling setupSession twice with the same cookie must hand back the very same cached
    // MasterSession object.
    MasterSession cached = setupSession(visitor.httpSession());
    assertSame(cached, setupSession(visitor.httpSession()));
    // call=end ends the HTTP session, which is when the listener runs.
    assertTrue(visitor.get("call=end").contains("HTTP session ended"));
    MasterSession found = setupSession(visitor.httpSession());
    assertNotEquals("the listener dropped the cached session", cached, found);
    // A new MasterSession object comes back after the listener ran, but it wraps the same database
    // session id.
    assertEquals("the database session stays", cached.getId(), found.getId());
  }

  @Test
  public void detachLeavesTheConnectionWithoutSession() throws Exception {
    assertTrue(new Visitor("bob").get("call=detach").contains("detach: detached\nconnection sees: no session"));
  }

  @Test
  public void privilegedAttachAddsTheGrantedRoleOnly() throws Exception {
    Visitor alice = new Visitor("alice");
    // call=privileged with a code enables that request-scoped role for one attachment, listed
    // among the session roles.
    assertEquals("APP_REQUEST_ROLE, APP_SESSION_ROLE, EMPLOYEE, MANAGER", alice.sees("call=privileged&code=APP_REQUEST_ROLE")[2]);
    String refused = alice.get("call=privileged&code=APP_AUDIT_ROLE");
    // APP_AUDIT_ROLE is refused, and the page prints the AccessControlException instead of roles.
    assertTrue(refused, refused.contains("AccessControlException"));
    assertEquals("the request-scoped role went with its attachment", "APP_SESSION_ROLE, EMPLOYEE, MANAGER", alice.sees("call=attach")[2]);
  }

  @Test
  public void destroyedSessionIsReplacedOnTheNextRequest() throws Exception {
    Visitor bob = new Visitor("bob");
    String before = bob.sees("call=attach")[0];
    // After call=destroy the page's connection has no session, and the next attach must produce
    // one with a different id.
    assertTrue(bob.get("call=destroy").contains("destroy: destroyed\nconnection sees: no session"));
    assertNotEquals(before, bob.sees("call=attach")[0]);
  }

  @Test
  public void namespaceCallsRoundTrip() throws Exception {
    Visitor alice = new Visitor("alice");
    alice.get("call=create&ns=ns1");
    alice.get("call=set&ns=ns1&name=a&value=1");
    // Each set response lists the namespace name, then each of its attributes as ns.name=value.
    assertTrue(alice.get("call=set&ns=ns1&name=b&value=2").contains("namespaces=[ns1, ns1.a=1, ns1.b=2]"));
    assertTrue(alice.get("call=get&ns=ns1&name=a").startsWith("get: 1\n"));
    assertTrue(alice.get("call=delete&ns=ns1&name=a").contains("namespaces=[ns1, ns1.b=2]"));
    // A deleted attribute makes get fail with InvalidXSAttributeException wrapped in
    // ApplicationSessionException; get also fails without an ns parameter and with an unknown
    // namespace.
    assertTrue(alice.get("call=get&ns=ns1&name=a").startsWith("get: oracle.security.xs.ee.session.ApplicationSessionException: oracle.security.xs.InvalidXSAttributeException"));
    assertTrue(alice.get("call=get&name=a").startsWith("get: oracle.security.xs.ee.session.ApplicationSessionException"));
    assertTrue(alice.get("call=get&ns=nope&name=a").contains("NamespaceNotFoundException"));
    assertTrue(alice.get("call=deleteNamespace&ns=ns1").contains("namespaces=[]"));
  }

  @Test
  public void privilegeCheckDiffersBetweenUsers() throws Exception {
    // The same ACL parameter and privilege for both users; only the user differs, and so does the
    // answer.
    assertTrue(new Visitor("alice").get("call=check&acl=10&privilege=APPROVE").startsWith("check: true"));
    assertTrue(new Visitor("bob").get("call=check&acl=10&privilege=APPROVE").startsWith("check: false"));
  }

  @Test
  public void sessionIsRefusedToAnotherSubject() throws Exception {
    Subject manager = subject("alice", "EMPLOYEE", "MANAGER");
    // setupSession runs inside alice's Subject with both roles, so the cached session under the
    // cookie shared takes that user and those roles.
    as(manager, () -> setupSession("shared"));
    try (Connection con = appConnection()) {
      as(manager, () -> {
        ApplicationSessionService.attachSession(con);
        ApplicationSessionService.detachSession(con);
        return null;
      });
      // The same user with fewer roles, then another user with the same roles: each attach must be
      // refused with its own message, so user and roles are both compared with the cached session.
      assertRefused("Session roles and subject roles mismatch!", subject("alice", "EMPLOYEE"), con);
      assertRefused("Session user and subject user mismatch!", subject("bob", "EMPLOYEE", "MANAGER"), con);
    }
  }

  private static Subject subject(String user, String... roles) {
    Subject subject = new Subject();
    // A lambda serves as the user Principal, whose getName returns the user; each role is added as
    // a PrincipalHolder named by the role.
    subject.getPrincipals().add(() -> user);
    for (String role : roles) {
      subject.getPrincipals().add(new PrincipalHolder(role, role));
    }
    return subject;
  }

  /**
   * Subject.doAs is marked for removal in recent JDKs; the annotation silences that warning.
   */
  @SuppressWarnings("removal")
  private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
    try {
      return Subject.doAs(subject, action);
    } catch (PrivilegedActionException e) {
      // Unwraps the checked exception so callers catch the ApplicationSessionException itself.
      throw e.getException();
    }
  }

  private static void assertRefused(String message, Subject subject, Connection con) throws Exception {
    try {
      as(subject, () -> {
        ApplicationSessionService.attachSession(con);
        return null;
      });
      fail(message);
    } catch (ApplicationSessionException e) {
      // The message must match exactly, so the two refusals are told apart.
      assertEquals(message, e.getMessage());
    }
  }
}
