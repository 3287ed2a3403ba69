package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a request for instrumentation group information.
 */
public interface IGroupInstrumentationInfoNotification extends IBaseDINotification {
}
