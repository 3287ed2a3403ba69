package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Error used to indicate that an attribute has an invalid version number.
 *
 */
public class DGInvalidAttributeVersionException extends
    DGClassLoadingException
{

    //
    // Constants
    //

    /**
     * Serial version ID
     */
    private static final long serialVersionUID = 3274855260093718162L;

    /**
     * Prefix to exception string.
     */
    private static final String kInvalidVersionPrefix =
        "Invalid attribute version ";


    /**
     * Constructs a DGInvalidAttributeVersionException.
     */
    public DGInvalidAttributeVersionException(int version) {
        // The plain text carries the version for logs; the localizable message passes the same
        // number as its string argument.
        super(kInvalidVersionPrefix + version,
        		new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Attribute_Version",
        				String.valueOf(version),false));
    }

}
