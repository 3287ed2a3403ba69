package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.LocalizedMessage;

/**
 * Thrown by the constructor of an assembly transformer that decides not to run. The agent then
 * leaves it out quietly.
 */
public class AssemblyFileTransformerShouldNotRunException extends ALocalizableException
{
	private static final long serialVersionUID = 2279105693716253140L;

	public AssemblyFileTransformerShouldNotRunException()
	{
		super(new LocalizedMessage("The assembly transformer will not run"));
	}

	/**
	 * @param message why the transformer does not run
	 */
	public AssemblyFileTransformerShouldNotRunException(String message)
	{
		super(new LocalizedMessage(message));
	}
}
