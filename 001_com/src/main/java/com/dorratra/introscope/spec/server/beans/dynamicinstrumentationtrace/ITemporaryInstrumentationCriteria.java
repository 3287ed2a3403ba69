package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * What limits temporary instrumentation, such as how long it stays.
 */
public interface ITemporaryInstrumentationCriteria {
}
