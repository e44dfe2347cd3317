/*
 * Checked exception raised by the application session layer; its four constructors only pass a
 * message and cause to Exception.
 */
package oracle.security.xs.ee.session;

public class ApplicationSessionException extends Exception
{

	public ApplicationSessionException(Throwable cause) {
		super(cause);
	}

	public ApplicationSessionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationSessionException(String message) {
		super(message);
	}

	public ApplicationSessionException() {
		super();
	}

}
