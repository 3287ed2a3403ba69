package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * An exception that shall be thrown whenever a flag name is not valid.
 */

public class DGInvalidFlagNameException extends DGParserException {
    
    private static final String kInvalidFlagName = "Invalid flag name: ";
    
    /**
     * This constructor takes an argument that an invalid flag name was passed in.
     * 
     * @param flagName The flag name.
     */
    public DGInvalidFlagNameException(String flagName) {
        // The internal message is the prefix plus the raw name, for example "Invalid flag name:
        // foo". The user message carries the flag name as its only format argument.
        super(kInvalidFlagName + flagName, new FormattedLocalizableMessage("Diagnos_Parsing_Invalid_Flag_Name_Key", flagName));
    }

    /**
     * Serial version UID for serializability
     */
    private static final long serialVersionUID = 2867320404537163212L;
}
