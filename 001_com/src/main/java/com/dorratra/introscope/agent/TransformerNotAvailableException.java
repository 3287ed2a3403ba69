package com.dorratra.introscope.agent;

/**
 * This is a checked exception, so every caller must catch or declare it.
 */
public class TransformerNotAvailableException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 4902654481758033988L;

	// Note this is a "checked" exception so callers are forced to handle it
	// appropriately if they need to.

    /**
     * Creates a <code>TransformerNotAvailableException</code> with no detail message.
     */
    public TransformerNotAvailableException()
    {
    	super();
    }

	/**
	 * Create a new transformer exception.
	 * @param message a descriptive message
	 */
	public TransformerNotAvailableException(String message)
	{
		super(message);
	}
}
