package com.dorratra.introscope.util;

import org.junit.Test;

/**
 * The checks of the console's cron schedule editor.
 */
public class CronExpressionHelperTest {

    @Test
    public void theYearMayBeLeftEmpty() throws Exception {
        CronExpressionHelper.validateField("", CronExpressionHelper.CronFieldType.YEAR);
    }
}
