/*
 * Holds a type name string as an IBizParameterType, with nine shared constants. getInstance maps a
 * string to one of the constants or builds a new instance. Equality and hashing follow the wrapped
 * string, so instances can act as map keys or be compared with plain strings.
 */
package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizParameterType;

public final class BizDefType implements IBizParameterType {
    public static final BizDefType kBizHttpPostParamType = new BizDefType("POST");
    public static final BizDefType kBizHttpCookieType = new BizDefType("COOKIE");
    public static final BizDefType kBizHttpHeaderType = new BizDefType("HTTP");
    public static final BizDefType kBizXWtgType = new BizDefType("XWTG");
    public static final BizDefType kBizHttpPathType = new BizDefType("PATH");
    public static final BizDefType kBizHttpPortType = new BizDefType("PORT");
    public static final BizDefType kBizHttpServerType = new BizDefType("HOST");
    public static final BizDefType kBizHttpURLType = new BizDefType("URL");
    public static final BizDefType kBizHttpURLQueryType = new BizDefType("QUERY");

    /**
     * The constants are checked in order by string identity, not by text. A literal such as "POST"
     * is interned by Java, so passing that literal returns the shared constant. An equal string
     * built at runtime falls through to a new instance.
     */
    public static BizDefType getInstance(String iType) {
        if (iType == BizDefType.kBizHttpPostParamType.fType) {
            return BizDefType.kBizHttpPostParamType;
        }
        else if (iType == BizDefType.kBizHttpCookieType.fType) {
            return BizDefType.kBizHttpCookieType;
        }
        else if (iType == BizDefType.kBizHttpHeaderType.fType) {
            return BizDefType.kBizHttpHeaderType;
        }
        else if (iType == BizDefType.kBizXWtgType.fType) {
            return BizDefType.kBizXWtgType;
        }
        else if (iType == BizDefType.kBizHttpPathType.fType) {
            return BizDefType.kBizHttpPathType;
        }
        else if (iType == BizDefType.kBizHttpPortType.fType) {
            return BizDefType.kBizHttpPortType;
        }
        else if (iType == BizDefType.kBizHttpServerType.fType) {
            return BizDefType.kBizHttpServerType;
        }
        else if (iType == BizDefType.kBizHttpURLType.fType) {
            return BizDefType.kBizHttpURLType;
        }
        else if (iType == BizDefType.kBizHttpURLQueryType.fType) {
            return BizDefType.kBizHttpURLQueryType;
        }
        else {
            // Names that match no constant are not cached, so each such call returns a fresh
            // object.
            return new BizDefType(iType);
        }
    }

    private BizDefType(String iType) {
        super();
        fType = iType;
        // The hash is computed once here from the name, so a null name throws NullPointerException
        // during construction.
        hashcode = fType.hashCode();
    }

    public String getType() {
        return fType;
    }

    public String toString() {
        return fType;
    }

    /**
     * A BizDefType or String argument is compared by string identity. Any other object is compared
     * by text through its toString, and a null argument gives false.
     */
    public boolean equals(Object iOther) {
        if (iOther instanceof BizDefType) {
            return testEqualityBizDefType(iOther);
        }
        else if (iOther instanceof String) {
            return testEqualityString(iOther);
        }
        else {
            return emergencyEquals(iOther);
        }
    }

    private boolean testEqualityString(Object iOther) {
        return fType == iOther;
    }

    private boolean testEqualityBizDefType(Object iOther) {
        return fType == ((BizDefType) iOther).fType;
    }

    private boolean emergencyEquals(Object iOther) {
        return fType.equals(iOther == null ? null : iOther.toString());
    }

    /**
     * Returns the cached value, which equals the name string's own hash, so instances with the
     * same text share a hash.
     */
    public int hashCode() {
        return hashcode;
    }
    private final String    fType;
    private transient final int hashcode;
}
