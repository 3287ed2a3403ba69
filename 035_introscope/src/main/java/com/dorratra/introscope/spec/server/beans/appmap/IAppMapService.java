package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * <p>IAppMapService runs map data queries against Introscope Enterprise data.</p>
 * To fetch data use {@link #executeAsyncMapDataQuery(SessionToken, AppMapDataQuery, AsyncAppMapDataResultSet)}.
 *  
 * @see AsyncAppMapDataResultSet
 */
public interface IAppMapService extends IMessageService {
    /**
     * Executes a query against the service.
     * @param token session token identifying the caller
     * @param query the map data query to run
     * @param callback receives the query results
     * @throws ConnectionException 
     * @throws IllegalSessionException
     * @throws com.dorratra.introscope.spec.metric.InvalidRegexException thrown when specifier requested is not able to be used as a regular expression
     */
    public void executeAsyncMapDataQuery(SessionToken token, AppMapDataQuery query, AsyncAppMapDataResultSet callback)
    throws ConnectionException, IllegalSessionException, InvalidRegexException, DataRetrievalFailureException;
}
