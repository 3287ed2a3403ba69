/*
 * Holds the property key for the dynamic instrumentation class file size limit.
 */
package com.dorratra.introscope.api.instrument.dynamic;

public class DynamicInstrumentationConstants {
    public static final String classFileSizeLimit = "introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";
}
