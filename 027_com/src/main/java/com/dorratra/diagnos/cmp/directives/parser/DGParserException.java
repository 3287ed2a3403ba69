/*
 * Base exception for directive parsing failures, built on ALocalizableException so every instance
 * holds a user-facing localizable message, optionally with internal text and a cause.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public class DGParserException extends ALocalizableException {

    /**
     * Used when no separate internal message is needed, as DGInvalidTracerNameException does.
     */
    public DGParserException(ILocalizableMessage userMessage) {
        super(userMessage);
    }
    public DGParserException(String internalMessage, ILocalizableMessage userMessage) {
        super(internalMessage, userMessage);
    }

    public DGParserException(String internalMessage, Throwable cause, ILocalizableMessage userMessage) {
        super(internalMessage, cause, userMessage);
    }
    
    private static final long serialVersionUID = 9140022465494421641L;

}
