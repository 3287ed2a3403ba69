package de.ixtatia.mbconnect.introscope.addons.htmlmail.em;

/**
 * <p>
 * The ConsoleMetricReadingException represents errors raised when the message text given for formatting
 * cannot be parsed into parameters and text blocks.
 * </p>
 */
public class ConsoleMetricReadingException extends Exception
{
	/**
	 * Fixed serial version, so serialized instances stay compatible as long as the class fields
	 * are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param desc the description of the error.
	 */
	public ConsoleMetricReadingException(String desc)
	{
		super(desc);
	}
	
}
