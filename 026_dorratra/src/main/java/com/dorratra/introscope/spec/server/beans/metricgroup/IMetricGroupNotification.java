/*
 * Declares callbacks for metrics added to or removed from a match set, the end of the initial
 * matches, and a reported exception; each may throw ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IMetricGroupNotification {
    void metricsAdded(Metric[] metrics) throws ConnectionException;

    void metricsRemoved(Metric[] metrics) throws ConnectionException;

    void initialMatchesFinished() throws ConnectionException;

    void noticeException(Exception exception) throws ConnectionException;
}
