/*
 * Checks that, before any filter has started a provider, the service refuses to attach with a
 * fixed message and the listener handles a destroyed HTTP session without throwing.
 */
package oracle.security.xs.ee.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

/**
 * The service and the listener in a class loader where no filter has started.
 */
public class ServiceBeforeFilterTest {

  @Test
  public void serviceRefusesAndListenerOnlyLogsBeforeTheFilterStarts() throws Exception {
    try {
      ApplicationSessionService.attachSession(null);
      fail("no provider yet");
    } catch (ApplicationSessionException e) {
      assertEquals("Service provider has not been initialized properly", e.getMessage());
    }
    // The proxy returns the string id from every HttpSession call; the test passes if
    // sessionDestroyed returns without an exception.
    HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
        (proxy, method, args) -> "id");
    new ApplicationSessionListener().sessionDestroyed(new HttpSessionEvent(session));
  }
}
