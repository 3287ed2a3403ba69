package com.dorratra.introscope.epagent.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import org.junit.Test;

public class CronEntryTest {

    @Test(timeout = 10000)
    public void aZeroStepIsAnInvalidNumber() {
        SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.OFF);
        try {
            // Messages come from the CronStrings bundle, so the expected text below depends on
            // that bundle's wording.
            new CronEntry(feedback, new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(),
                new String[] { "com.dorratra.introscope.epagent.cron.CronStrings" }), "*/0 * * * *", null);
            fail();
        } catch (CronEntryScheduleException e) {
            assertEquals("Invalid word or number 0 in schedule */0 * * * *", e.getMessage());
        }
    }
}
