package com.dorratra.introscope.spec.server.beans.apm;

import java.util.concurrent.TimeUnit;

/**
 * Fields of an interface are implicitly public static final, so the minimums are computed once
 * when the class loads. The defaults are text such as "1 DAYS" and the minimums are milliseconds
 * (1 minute = 60000, 1 hour = 3600000, 24 hours = 86400000), so a configured value must be parsed
 * before it is compared. The default obsolete time, 300 days, is shorter than the default
 * preserving time, 365 days.
 */
public interface KApmConstants {


    /** Property file key for agent aging time. */
    public String kAgentAgingTimePropertyKey = "introscope.apm.data.agingTime";

    /** The default agent aging time of one day. */
    public String kDefaultAgentAgingTime = "1 DAYS";

    /** minimum agent aging time -- 1 minute */
    long kMinAgentAgingTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    /** Property file key for data preserving time. */
    public String kApmDataPreservingTimeKey = "introscope.apm.data.preserving.time";

    /** Property file key for data obsolete time. */
    public String kApmDataObsoleteTimeKey = "introscope.apm.data.obsolete.time";

    /** The default time for data preserving. */
    public String kDefaultApmDataPreservingTime = "365 DAYS";

    /** The default time for data obsolete. */
    public String kDefaultApmDataObsoleteTime = "300 DAYS";

    /** minimum apm data preserving time -- 1 hours */
    long kMinApmDataPreservingTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    /** MIN APM data obsolete time */
    long kMinApmDataObsoleteTime = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);


    /** Property file key for pruning scheduler trigger expression. */
    public String kApmPruningSchedulerTriggerExpressionKey = "introscope.apm.pruning.cron.trigger.expression";

    /** The default APM pruning scheduler trigger expression. */
    public String kDefaultApmPruningSchedulerTriggerExpression = "0 0 6 * * ?"; // 6:00 am

    /**
     * Property file key for APM pruning enabling.
     * */
    public String kApmPruningEnabledKey = "introscope.apm.pruning.enabled";

    /** The default value for APM Pruning Enabled */
    public boolean kDefaultApmPruningEnabled = true;

    /**
     * Property file key for data trailing window time.
     * */
    String kApmTrailingWindowTimeKey = "introscope.apm.data.timeWindow";
    
    /** The default APM trailing window time */
    String kDefaultApmTrailingWindowTime = "3 DAYS";
    
    /** min APM Trailing window time */
    long kMinApmTrailingWindowTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    /**
     * Property file key for controlling whether the APM feature is enabled.
     */
    String kApmFeatureEnabledKey = "introscope.apm.feature.enabled";
    /** The default APM feature enabled value */
    public boolean kDefaultApmFeatureEnabled = true;


}
