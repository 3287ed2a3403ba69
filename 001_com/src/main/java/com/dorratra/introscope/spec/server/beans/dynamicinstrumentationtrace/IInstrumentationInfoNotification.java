package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a request for instrumentation information.
 */
public interface IInstrumentationInfoNotification extends IBaseDINotification {
}
