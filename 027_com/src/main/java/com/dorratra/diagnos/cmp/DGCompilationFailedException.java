/*
 * Signals that compiling an element failed, and carries an option code telling the catcher whether
 * to copy, skip or stop. The constructor builds both a plain English message and a localizable
 * message from the same option, then stores the option through setOption. setOption ignores any
 * code outside the four defined ones.
 */
package com.dorratra.diagnos.cmp;

import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGCompilationFailedException extends DGClassException {
    
	private static final long serialVersionUID = -1015919444436321622L;

	/**
	 * Option codes; 0 is also the starting value of fOption.
	 */
	public static final int UNKNOWN = 0;
    public static final int COPY = 10;
    public static final int SKIP = 11;
    public static final int STOP = 12;

    private static final String kCompilationFailedMessagePrefix = "Compilation failed.  ";
    private static final String kCopyOptionString = "Copying failed element.";
    private static final String kSkipOptionString = "Skipping failed element.";
    private static final String kStopOptionString = "Stopping compilation.";
    private static final String kUnknownOptionString = "";

    private int fOption = UNKNOWN;

    /**
     * An undefined code such as 5 gives the prefix with an empty suffix, the unknown-option
     * localization key, and fOption left at UNKNOWN.
     */
    public DGCompilationFailedException( int option ) {
        super( kCompilationFailedMessagePrefix + localOptionString( option ),
        	   new FormattedLocalizableMessage ("Diagnos_Exception_Compilation_Failed", localizableOptionStringKey (option),true)
        	 );
        setOption( option );
    }
	
	private static String localOptionString (int option) {
		
        switch (option) {
        	case UNKNOWN:
        		return kUnknownOptionString;
        	case COPY:
        		return kCopyOptionString;
        	case SKIP:
        		return kSkipOptionString;
        	case STOP:
        		return kStopOptionString;
        	default:
        		return kUnknownOptionString;
        }
	}
	
	private static String localizableOptionStringKey (int option) {
        switch (option) {
        	case UNKNOWN:
        		return "Diagnos_Exception_Compilation_Failed_Unknown_Option";
        	case COPY:
        		return "Diagnos_Exception_Compilation_Failed_Copy_Option";
        	case SKIP:
        		return "Diagnos_Exception_Compilation_Failed_Skip_Option";
        	case STOP:
        		return "Diagnos_Exception_Compilation_Failed_Stop_Option";
        	default:
        		return "Diagnos_Exception_Compilation_Failed_Unknown_Option";
        }
	}
		
    public void setOption( int option ) {
        // An undefined code is ignored without an error, and the previous option stays in place.
        if (option == UNKNOWN || option == COPY || option == SKIP || option == STOP) {
            fOption = option;
        }
    }

    public int getOption() {
        return fOption;
    }

}
