/*
 * Message-service contract for running an AlertDataQuery asynchronously into a result set that the
 * caller supplies.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IAlertDataManager 
    extends IMessageService {

    /**
     * Takes a session token. The throws clause covers connection failures, query errors, a session
     * rejected as illegal, and a construct that cannot be found.
     */
    void executeAsyncQuery(SessionToken pSessionToken,
                           AlertDataQuery pQuery,
                           AsyncMetricDataResultSet pResultSet)
        throws ConnectionException, 
               MetricQueryException, 
               IllegalSessionException, 
               ConstructNotFoundException;

}
