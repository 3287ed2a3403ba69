package com.dorratra.org.apache.commons.io.serialization;

/**
 * Interface for matching of class names.
 *
 */
public interface ClassNameMatcher {

    /**
     * Checks if the class name matches some class names (or patterns).
     *
     * @param className the name of the class to match
     * @return true if the class name matches, false otherwise
     */
    boolean matches(String className);
}
