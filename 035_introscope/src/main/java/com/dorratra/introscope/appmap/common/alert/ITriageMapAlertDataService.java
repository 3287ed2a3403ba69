package com.dorratra.introscope.appmap.common.alert;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/** 
 * Message service for querying triage map alerts.
 */
public interface ITriageMapAlertDataService extends IMessageService {

    /**
     * Runs the given query asynchronously, delivering results to the given result set.
     */
    public void
        executeAsyncQuery(final SessionToken sessionToken, final TriageMapAlertDataQuery dataQuery,
            final AsyncMetricDataResultSet dataResultCallback) throws ConnectionException, MetricQueryException,
            IllegalSessionException, ConstructNotFoundException;

}
