/*
 * Case-insensitive flag name: equals and hashCode use a lowercased copy, while getName and
 * toString keep the original spelling. As a result, "MyFlag" and "myflag" are equal keys.
 * Instances come only from getFlagName, which first checks that the name is a valid core Java
 * identifier.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.java.ClassFileValidationUtilities;

public final class FlagName {
    private final String fName;
    private final String fCaseInsensitiveName;
    
    private FlagName(String name) {
        fName = name.intern();
        fCaseInsensitiveName = name.toLowerCase().intern();
    }

    public String getName() {
        return fName;
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof FlagName) {
            return fCaseInsensitiveName.equals(((FlagName)obj).fCaseInsensitiveName);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return fCaseInsensitiveName.hashCode();
    }

    /**
     * An invalid name throws DGInvalidFlagNameException with the rejected identifier; each call
     * returns a new object, so match names with equals.
     */
    public static FlagName getFlagName(String name)
    throws DGInvalidFlagNameException {
        try {
            ClassFileValidationUtilities.validateCoreJavaIdentifier(name);
        } catch (InvalidIdentifierException iie) {
            throw new DGInvalidFlagNameException(iie.getIdentifier());
        }
        return new FlagName(name);
    }
}
