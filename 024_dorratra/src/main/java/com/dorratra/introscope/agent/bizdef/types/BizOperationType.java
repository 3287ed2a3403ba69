/*
 * Wraps an operation type name as an IBizOperationType, with equality and hashing based on the
 * name text.
 */
package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizOperationType;

public class BizOperationType implements IBizOperationType {
    public BizOperationType(String iType) {
        super();
        fType = iType;
    }

    public String getType() {
        return fType;
    }

    public String toString() {
        return fType;
    }

    public boolean equals(Object iOther) {
        // Any non-null object whose toString gives the same text counts as equal, and a null name
        // makes every comparison false.
        return (fType != null) && (iOther != null) ? toString().equals(iOther.toString()) : false;
    }

    public int hashCode() {
        return fType.hashCode();
    }

    private String  fType;
}
