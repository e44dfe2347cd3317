package oracle.security.xs.ee.session;

/**
 * Only a cause constructor is offered, so the message comes from the wrapped exception.
 */
public class NamespaceNotFoundException extends ApplicationSessionException
{
	/**
	 * Exception Constructor
	 * 
	 * @param cause The original exception encountered
	 */
	public NamespaceNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
