/*
 * Declares a message service for support tasks: listing all asynchronous queries as strings and
 * switching tracing on or off for a user ID.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IMetricDataManagerSupportability extends IMessageService {
    public String[] listAllAsyncQueries() throws ConnectionException;

    public void turnTracingOn(long userID) throws ConnectionException;

    public void turnTracingOff(long userID) throws ConnectionException;
}
