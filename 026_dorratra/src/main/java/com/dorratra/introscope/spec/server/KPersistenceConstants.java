package com.dorratra.introscope.spec.server;

/**
 * Mainly concerned with the string representation that will be used.
 * It includes the names of the different types.
 * The list of the different value types is not dynamic (expansible).
 * As a result, Strings that might correspond to nothing look for
 * a value type equivalent to Unknown.
 */
public final class KPersistenceConstants
{
    private final static String kLineSeparatorProperty = "line.separator";
    /**
     * Read once when the class loads, so later changes to the system property are not seen.
     */
    public final static String kLineSeparator = System.getProperty(kLineSeparatorProperty);

    // constants for the value types
    public final static int kValueTypeUnknown = -1;

    /**
     * Codes run from 1 to 6. 0 is unused and, like -1, maps to Unknown.
     */
    public final static int kValueTypeInteger = 1;
    public final static int kValueTypeLong = 2;
    public final static int kValueTypeFloat = 3;
    public final static int kValueTypeDouble = 4;
    public final static int kValueTypeString = 5;
    public final static int kValueTypeDate = 6;

    // strings for different value types

    public final static String kValueStringUnknown = "Unknown";
    /**
     * These strings are matched ignoring case when parsed back.
     */
    public final static String kValueStringInteger = "Integer";
    public final static String kValueStringLong = "Long";
    public final static String kValueStringFloat = "Float";
    public final static String kValueStringDouble = "Double";
    public final static String kValueStringString = "String";
    public final static String kValueStringDate = "Date";

    // end of constants

    private KPersistenceConstants()
    {
        // empty
    }

    /**
     * Gets a constant string representation of the different value types.
     * @param valueType integer encoding the value type.
     * @return constant string representation of the value type.
     * Basically corresponds to the contants string type in this class.
     */
    public static String getValueStringForType(int valueType)
    {
        // Any code without a case, including 0 and kValueTypeUnknown, keeps this default.
        String valueString = kValueStringUnknown;
        switch (valueType)
        {
            case kValueTypeInteger:
                valueString = kValueStringInteger;
                break;
            case kValueTypeLong:
                valueString = kValueStringLong;
                break;
            case kValueTypeFloat:
                valueString = kValueStringFloat;
                break;
            case kValueTypeDouble:
                valueString = kValueStringDouble;
                break;
            case kValueTypeString:
                valueString = kValueStringString;
                break;
            // The last case has no break. That is harmless at the end, but a case added below it
            // needs one.
            case kValueTypeDate:
                valueString = kValueStringDate;
        }

        return valueString;
    }

    /**
     * Returns the corresponding value type. Note that
     * if the given string is null or does not correspond
     * to any string definitions, it will return
     * kValueTypeUnknown
     * @param valueString a string representation of the value type. Must be
     * equivalent to one of the values in the {@link KPersistenceConstants}
     * @return the corresponding integer representation
     * of the value type, or kValueTypeUnknown if not
     * able to found which value type corresponds to
     * the given string.
     */
    public static int getValueTypeForString(String valueString)
    {
        if (valueString == null)
        {
            return kValueTypeUnknown;
        }

        // Case is ignored but spaces are not: "integer" gives kValueTypeInteger, " Long" gives
        // kValueTypeUnknown. For codes 1 to 6 this reverses getValueStringForType, and "Unknown"
        // falls through to kValueTypeUnknown.
        if (valueString.equalsIgnoreCase(kValueStringInteger))
        {
            return kValueTypeInteger;
        }
        if (valueString.equalsIgnoreCase(kValueStringLong))
        {
            return kValueTypeLong;
        }
        if (valueString.equalsIgnoreCase(kValueStringFloat))
        {
            return kValueTypeFloat;
        }
        if (valueString.equalsIgnoreCase(kValueStringDouble))
        {
            return kValueTypeDouble;
        }
        if (valueString.equalsIgnoreCase(kValueStringString))
        {
            return kValueTypeString;
        }
        if (valueString.equalsIgnoreCase(kValueStringDate))
        {
            return kValueTypeDate;
        }

        return kValueTypeUnknown;
    }
}
