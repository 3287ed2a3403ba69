package com.dorratra.introscope.api.instrument.dynamic;

/**
 * Base of the string key holders of dynamic instrumentation; the keys stand in its subclasses.
 */
public abstract class KDynamicInstrumentationString
{
}
