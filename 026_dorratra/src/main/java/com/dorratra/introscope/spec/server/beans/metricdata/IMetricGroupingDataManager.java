/*
 * Declares a message service that runs metric grouping queries for a session, returning result
 * sets synchronously or delivering them asynchronously into a supplied buffer.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IMetricGroupingDataManager extends IMessageService {
    public ITimeslicedResultSet[] executeSyncQuery(SessionToken token, MetricGroupingDataQuery metricDataQuery) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;

    /**
     * Takes the same shape as the calculator and simple alert managers: it returns void, so any
     * results are read from the AsyncMetricDataResultSet argument.
     */
    public void executeAsyncQuery(SessionToken token, MetricGroupingDataQuery Query, AsyncMetricDataResultSet buffer) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;
}
