/*
 * Declares a compressed message service that runs metric data queries for a session. Results come
 * back synchronously as result sets or asynchronously into a supplied buffer, and it exposes
 * counts for watching the asynchronous work.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IMetricDataManager extends IMessageService, IIsengardCompressed {
    public ITimeslicedResultSet[] executeSyncQuery(SessionToken token, MetricDataQuery metricDataQuery) throws ConnectionException, MetricQueryException, IllegalSessionException;

    /**
     * Unlike the calculator, grouping and simple alert managers, this asynchronous call returns a
     * long and declares no MetricQueryException.
     */
    public long executeAsyncQuery(SessionToken sessionToken, MetricDataQuery metricDataQuery, AsyncMetricDataResultSet asyncMetricDataResultSet) throws ConnectionException, IllegalSessionException;

    public int getNumAsyncQueries() throws ConnectionException;

    public int getAsyncExecutionQueueSize() throws ConnectionException;
}
