package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown by the constructor of a class file transformer that decides not to run, for example
 * because it is turned off in the profile. The agent then leaves it out quietly.
 */
public class ClassFileTransformerShouldNotRunException extends ALocalizableException
{
	private static final long serialVersionUID = -6092634108251317164L;

	public ClassFileTransformerShouldNotRunException()
	{
		super(new LocalizedMessage("The class file transformer will not run"));
	}

	/**
	 * @param message why the transformer does not run
	 */
	public ClassFileTransformerShouldNotRunException(String message)
	{
		super(new LocalizedMessage(message));
	}
}
