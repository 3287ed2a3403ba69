package com.dorratra.util.xml;

/**
 * Thrown when an XML element is not what the reader expects: another name, a missing or wrong
 * attribute, content that does not parse.
 */
public class BadlyFormedXMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BadlyFormedXMLException(String message)
	{
		super(message);
	}

	public BadlyFormedXMLException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
