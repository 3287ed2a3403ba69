package com.dorratra.util.text;

/**
 * Holds the string localizer of the agent for code that is not handed one.
 */
public final class StringLocalizerHandle {

    private static volatile IStringLocalizer sStringLocalizer;

    private StringLocalizerHandle() {
    }

    /**
     * @param localizer the localizer to hold
     */
    public static void setStringLocalizer(IStringLocalizer localizer) {
        sStringLocalizer = localizer;
    }
}
