/*
 * Declares a message service that runs calculator data queries for a session, either
 * synchronously, returning timesliced result sets, or asynchronously, into a buffer the caller
 * supplies.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface ICalculatorDataManager extends IMessageService {
    public ITimeslicedResultSet[] executeSyncQuery(SessionToken token, CalculatorDataQuery query) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;
    /**
     * Returns void, so any results are read from the AsyncMetricDataResultSet passed in rather
     * than from a return value.
     */
    public void executeAsyncQuery(SessionToken token, CalculatorDataQuery query, AsyncMetricDataResultSet buffer) throws ConnectionException, MetricQueryException, IllegalSessionException, ConstructNotFoundException;
}
