/*
 * An InvalidRegexException for bad label templates, thrown by PathExtractor and
 * SimpleExpressionExtractor. The offending text and a reason fill the localizable message, paired
 * with an internal message key.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class InvalidReplacementPattern extends InvalidRegexException
{
    private static final long      serialVersionUID = -3205787904883685706L;

    public InvalidReplacementPattern(String input, String errorMessage)
    {
        super("Illegal_Replacement_Pattern_Error_Internal", //$NON-NLS-1$
                new FormattedLocalizableMessage("Illegal_Replacement_Pattern_Error", input, errorMessage)); //$NON-NLS-1$
    }
}
