package com.dorratra.introscope.spec.server.user;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;

/**
 * If an authentication failed or an inadequate password was provided, this will be thrown.
 *
 */
public class LoginFailedException extends ALocalizableException
{


	private static final long serialVersionUID = -1997404666745505252L;


	/**
	 * Wraps the message in a <code>LocalizedMessage</code>.
	 */
	public LoginFailedException(String message)
	{
		super(new LocalizedMessage (message));
    }
    public LoginFailedException(String message, ILocalizableMessage localizableMessage)
    {
        super(message, localizableMessage);
    }

    public LoginFailedException(Throwable t)
    {
        super(t);
    }

	/**
	 * Wraps the message in a <code>LocalizedMessage</code>.
	 */
	public LoginFailedException(String message, Throwable t)
	{
	    super (t, new LocalizedMessage(message));
    }
}
