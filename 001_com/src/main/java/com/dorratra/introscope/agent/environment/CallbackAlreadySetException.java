package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when an application server environment callback is set while another one is set
 * already.
 */
public class CallbackAlreadySetException extends ALocalizableException
{
	private static final long serialVersionUID = 7465319880302617458L;

	public CallbackAlreadySetException()
	{
		super(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Callback_Already_Set_Message"));
	}
}
