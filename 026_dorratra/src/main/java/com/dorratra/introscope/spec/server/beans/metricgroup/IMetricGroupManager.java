/*
 * Declares a message service for finding the metrics that match a metric specifier or a metric
 * grouping ID. The methods returning Metric arrays answer once, and the historical one also takes
 * a session token and a query range and may throw session and permission errors. The void methods
 * deliver their matches through the MetricGroupNotification passed in instead of returning them.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IMetricGroupManager extends IMessageService {

    Metric[] getClampedMatches(IMetricSpecifier metricSpecifier) throws ConnectionException;

    Metric[] getMatches(IMetricSpecifier metricSpecifier, int limit) throws ConnectionException;

    Metric[] getMatches(ESEMetricGroupingID metricGroupID, int limit) throws ConnectionException;

    Metric[] getHistoricalMatches(SessionToken token, IMetricSpecifier specifier, HistoricalQueryRange range, int limit)
            throws ConnectionException, IllegalSessionException, PermissionException;

    void getClampedOngoingMatches(IMetricSpecifier metricSpecifier, MetricGroupNotification notification)
            throws ConnectionException;

    void getOngoingMatches(IMetricSpecifier metricSpecifier, MetricGroupNotification notification, int limit)
            throws ConnectionException;

    /**
     * Reports a count of the ongoing matchers; may throw ConnectionException like the other calls.
     */
    int getNumberOfOngoingMatchers() throws ConnectionException;
}
