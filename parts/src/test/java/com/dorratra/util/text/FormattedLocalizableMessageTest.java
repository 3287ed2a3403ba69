/*
 * Builds one localizer over the com.dorratra.utilities.properties.messages bundle, with its
 * feedback channel at SeverityLevel.OFF. Every check runs its message through that localizer.
 */
package com.dorratra.util.text;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The text of a formatted message: the arguments go in as text, as looked-up keys or as nested messages, and a
 * key that no bundle holds reads as itself.
 */
public class FormattedLocalizableMessageTest {

    private final IStringLocalizer fLocalizer = new MultipleResourceBundleStringLocalizer(
        new SystemOutFeedbackChannel("test", SeverityLevel.OFF), getClass().getClassLoader(),
        new String[] { "com.dorratra.utilities.properties.messages" });

    @Test
    public void argumentsAreTextKeysOrMessages() {
        // A plain string argument goes into the pattern as it is.
        assertEquals("Invalid date and time: 12/31",
            new FormattedLocalizableMessage("UIDateParser.DateFormatError_Log", "12/31")
                .ILocalizableMessage_getLocalizedMessage(fLocalizer));
        // With the trailing true, the argument "UIDateParser.DayFormat1" is looked up as a key,
        // which gives MM/dd/yyyy.
        assertEquals("Invalid date and time: MM/dd/yyyy",
            new FormattedLocalizableMessage("UIDateParser.DateFormatError_Log", "UIDateParser.DayFormat1", true)
                .ILocalizableMessage_getLocalizedMessage(fLocalizer));
        // The nested message is localized first, and its text is then put in as the argument.
        assertEquals("Invalid date and time: Invalid timestamp: x",
            new FormattedLocalizableMessage("UIDateParser.DateFormatError_Log",
                new FormattedLocalizableMessage("UIDateParser.InvalidTimestampError_Log", "x"))
                .ILocalizableMessage_getLocalizedMessage(fLocalizer));
        assertEquals("No_Such_Key", new SimpleLocalizableMessage("No_Such_Key").ILocalizableMessage_getLocalizedMessage(fLocalizer));
    }
}
