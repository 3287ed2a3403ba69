package com.dorratra.util.regex;

import java.util.regex.Pattern;

/**
 * 
 * Exception thrown by methods of {@link SafeMatcher}
 * 
 */
public class RegexException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    /**
     * Carries the pattern, input and optional source of the match that hit its limit.
     */
    final SafeMatcher.RegexOrigin<?> origin;

    /**
     * Create an instance of {@link RegexException}
     * @param message
     * @param origin
     */
    RegexException(String message, SafeMatcher.RegexOrigin<?> origin) {
        super(message);
        this.origin = origin;
    }

    /**
     * @param <T> type of the source
     * @param clazz class of the source object, or a superclass of the source. Used to help
     * <code>origin</code> be typed to the cast of the source
     * @return the source object passed when creating the original Matcher, or null if no source was set
     */
    public <T> T getOrigin(Class<? extends T> clazz) {
        // Throws ClassCastException when the stored source is not an instance of clazz. A null
        // source returns null for any class.
        return origin.source == null ? null : clazz.cast(origin.source);
    }

    /**
     * @return the Pattern passed to {@link Pattern#matcher(CharSequence)}
     */
    public Pattern getOriginalPattern() {
        return origin.regex;
    }

    /**
     * @return the String passed to {@link Pattern#matcher(CharSequence)}
     */
    public String getOriginalStringToMatch() {
        return origin.stringToMatch;
    }

}
