package com.dorratra.introscope.epagent;

/**
 * Thrown when data sent to the EPAgent (a metric or event line, or an XML document) is not in
 * a form it reads.
 */
public class IllegalDataFormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IllegalDataFormatException(String message)
    {
        super(message);
    }

    public IllegalDataFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
