package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * An exception that shall be thrown whenever a tracer name is not valid.
 */

public class DGInvalidTracerNameException extends DGParserException {
    
    public DGInvalidTracerNameException(String tracerName) {
        // Only the user-message constructor is used, so no internal message text is supplied. The
        // tracer name is the sole format argument.
        super (new FormattedLocalizableMessage("Diagnos_Parsing_Invalid_Tracer_Name_Key", tracerName));
    }

    /**
     * Serial version UID for serializability.
     */
    private static final long serialVersionUID = -3331488528766355405L;
}
