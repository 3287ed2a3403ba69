package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a request for method calls.
 */
public interface IMethodCallsNotification extends IBaseDINotification {
}
