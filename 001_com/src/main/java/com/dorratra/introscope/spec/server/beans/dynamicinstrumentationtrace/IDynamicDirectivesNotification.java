package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a request for dynamic directives.
 */
public interface IDynamicDirectivesNotification extends IBaseDINotification {
}
