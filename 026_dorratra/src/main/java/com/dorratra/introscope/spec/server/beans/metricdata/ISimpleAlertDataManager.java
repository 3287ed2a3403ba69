/*
 * Declares a message service that runs simple alert data queries for a session, either
 * synchronously, returning timesliced result sets, or asynchronously, into a buffer the caller
 * supplies.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface ISimpleAlertDataManager extends IMessageService {
    public ITimeslicedResultSet[] executeSyncQuery(SessionToken token, SimpleAlertDataQuery query) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;
    /**
     * Returns void, so any results come through the supplied AsyncMetricDataResultSet; it declares
     * the same checked exceptions as the synchronous call.
     */
    public void executeAsyncQuery(SessionToken token, SimpleAlertDataQuery query, AsyncMetricDataResultSet buffer) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;
}
