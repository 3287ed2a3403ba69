package com.dorratra.util.xmlserialization;

/**
 * Thrown when an object cannot be turned into its XML representation.
 */
public class XmlException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XmlException(String message)
	{
		super(message);
	}

	public XmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
