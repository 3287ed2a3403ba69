package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a request for dynamic instrumentation changes.
 */
public interface IDynamicInstrumentationNotification extends IBaseDINotification {
}
