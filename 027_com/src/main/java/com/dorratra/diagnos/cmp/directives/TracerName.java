package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.java.ClassFileValidationUtilities;

/**
 * The shorthand name of a tracer, which SetTracerClassMapping: maps to a tracer class. As with
 * FlagName, equality and hashCode ignore case, while getName keeps the original spelling.
 */
public final class TracerName {
    private final String fName;
    private final String fCaseInsensitiveName;

    private TracerName(String name) {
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
        } else if (obj instanceof TracerName) {
            return fCaseInsensitiveName.equals(((TracerName)obj).fCaseInsensitiveName);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return fCaseInsensitiveName.hashCode();
    }

    /**
     * Only valid Java identifiers are accepted. Any other name raises DGInvalidTracerNameException
     * carrying the rejected name.
     */
    public static TracerName getTracerName(String name)
    throws DGInvalidTracerNameException {
        try {
            ClassFileValidationUtilities.validateCoreJavaIdentifier(name);
        } catch (InvalidIdentifierException iie) {
            throw new DGInvalidTracerNameException(iie.getIdentifier());
        }
        return new TracerName(name);
    }
}
