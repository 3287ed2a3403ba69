package com.ca.apm.agent.apmservices.client.utils;

/**
 * Null-safe string checks shared by the APM Services client.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * False for null, "" and text made only of whitespace.
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Two nulls are equal; a null never equals a non-null string.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
