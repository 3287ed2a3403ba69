/*
 * Gathers the feedback module shared by the log correlation classes and the agent property names
 * they read: the master enable switch, the per-pattern keys for result substitution, and the MDC
 * settings.
 */
package com.dorratra.introscope.agent.correlation.logger;

import com.dorratra.util.feedback.Module;

public final class LogCorrelationConstants {

    public final static Module kModule = new Module("LogCorrelation");

    // general property strings (except substituter property strings)
    public final static String propertyPrefix = "com.ca.apm.log.correlation.";
    public final static String loggerCorrelationEnabledProperty = propertyPrefix + "enable";

    // String Composer properties
    public final static String propertySubstituterPrefix = propertyPrefix + "substituter.";
    /**
     * Joined directly to the substituter prefix, with no dot, to name the comma-separated list of
     * pattern names.
     */
    public final static String patternsKey = "patterns";
    /**
     * Each of these suffixes follows a pattern name, so pattern "a" reads its text from
     * propertySubstituterPrefix + "a" + ".pattern".
     */
    public final static String patternKey = ".pattern";
    public final static String typeKey = ".type";
    public final static String indexKey = ".index";
    public final static String prefixKey = ".prefix";
    public final static String suffixKey = ".suffix";

    // MDC properties
    public final static String kWilyCorIdMdcEnabledProperty = propertyPrefix + "mdc.enable";
    public final static String kWilyCorIdKeyProperty = propertyPrefix + "mdc.key";
    public final static String kWilyCorIdAutoInsertProperty = propertyPrefix + "mdc.autoinsert";
    public final static String kWilyCorIdInsertPatternPrefix = propertyPrefix + "mdc.insert.prefix";
    public final static String kWilyCorIdInsertPatternSuffix = propertyPrefix + "mdc.insert.suffix";
    public final static String kInsertBeforeProperty = propertyPrefix + "mdc.insert.before";
    /**
     * Key under which LogCorrelationTracer puts each correlation id into the MDC.
     */
    public final static String kWilyCorIdDefaultKey = "wilycorid"; 

}
