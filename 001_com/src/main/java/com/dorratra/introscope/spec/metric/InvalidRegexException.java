package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown where a regular expression (of a specifier, a lens or a label rule) can't be used.
 */
public class InvalidRegexException extends BadlyFormedNameException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param pattern the expression that is not valid
     * @param description why it is not
     */
    public InvalidRegexException(String pattern, String description)
    {
        super("Invalid regular expression: " + pattern + ": " + description, //$NON-NLS-1$ //$NON-NLS-2$
              new FormattedLocalizableMessage("Invalid_Regex_Error", pattern, description)); //$NON-NLS-1$
    }

    public InvalidRegexException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
}
