package com.dorratra.introscope.agent.transformer;

/**
 * Thrown by a transformer when the bytes it is given are not a valid class.
 */
public class IllegalClassFormatException extends Exception
{
	private static final long serialVersionUID = -3841736710924794009L;

	public IllegalClassFormatException()
	{
		super();
	}

	/**
	 * @param message a descriptive message
	 */
	public IllegalClassFormatException(String message)
	{
		super(message);
	}
}
