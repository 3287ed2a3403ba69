/*
 * Declares a pipe data callback that takes a single timesliced result set per call, plus
 * completion and exception signals.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;

public interface IMetricDataNotification extends IMessagePipeData {
    public void handleData(ITimeslicedResultSet data) throws ConnectionException;

    public void queryComplete() throws ConnectionException;

    public void reportException(Exception e) throws ConnectionException;
}
