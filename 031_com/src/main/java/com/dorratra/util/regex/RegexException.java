package com.dorratra.util.regex;

import java.util.regex.Pattern;

public class RegexException extends RuntimeException {
    final SafeMatcher.RegexOrigin<?> origin;

    /**
     * Only this package can create it; origin must be non-null because every getter reads through
     * it.
     */
    RegexException(String message, SafeMatcher.RegexOrigin<?> origin) {
        super(message);
        this.origin = origin;
    }

    /**
     * Gets the object that caused the exception.
     * @param clazz the type of the object
     * @param <T> a type that extends or is inherited by the object
     * @return the object, cast to {@link T}.
     */
    public <T> T getOrigin(Class<? extends T> clazz) {
        // A null source yields null; any other source not of type clazz makes the cast throw
        // ClassCastException.
        return this.origin.source == null ? null : clazz.cast(this.origin.source);
    }

    /**
     * Gets the original constructed pattern that caused the exception.
     * @return the pattern
     */
    public Pattern getOriginalPattern() {
        return this.origin.regex;
    }

    /**
     * Gets the original string to match that caused the exception.
     * @return the string
     */
    public String getOriginalStringToMatch() {
        return this.origin.stringToMatch;
    }
}
