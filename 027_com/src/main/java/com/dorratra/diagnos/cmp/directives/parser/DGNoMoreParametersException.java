/*
 * Parser exception signalling that no parameters remain; it carries a fixed internal text and a
 * localizable message built from a key with no arguments.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGNoMoreParametersException extends DGParserException {

    private static final String kInternalMessage = "There are no more parameters";
    
    public DGNoMoreParametersException() {
        super(kInternalMessage, new SimpleLocalizableMessage("Diagnos_Parsing_No_More_Parameters_Key"));
    }

    /**
     * Serial version UID for serializability
     */
    private static final long serialVersionUID = -479634773327552191L;

}
