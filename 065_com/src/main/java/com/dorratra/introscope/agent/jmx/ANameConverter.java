package com.dorratra.introscope.agent.jmx;

import javax.management.ObjectName;

/**
 * Base of the converters that turn MBean names into metric names: the helpers that keep a name
 * part from adding metric path segments.
 */
public abstract class ANameConverter implements IMBeanNameConverter {

    public static final char kSafeReplacementChar = '_';

    /**
     * Replaces '|' and ':' so a name part cannot add metric path segments; "a|b:c" becomes
     * "a_b_c".
     */
    protected final String strip(String s) {
        return s.replace('|', kSafeReplacementChar).replace(':', kSafeReplacementChar);
    }

    /**
     * A quoted ObjectName value loses its quotes and escapes, e.g. "\"a,b\"" becomes "a,b"; any
     * other value is returned as is.
     */
    static final String unquote(String value) {
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            try {
                return ObjectName.unquote(value);
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Only the trailing run of whitespace becomes '_', so "ab  " becomes "ab__" while inner spaces
     * are kept. An empty buffer is left as is.
     */
    static final void replaceTrailingWhitespace(StringBuffer sb) {
        for (int indexOfInterest = sb.length() - 1;
             indexOfInterest >= 0 && Character.isWhitespace(sb.charAt(indexOfInterest));
             indexOfInterest--) {
            sb.setCharAt(indexOfInterest, kSafeReplacementChar);
        }
    }
}
