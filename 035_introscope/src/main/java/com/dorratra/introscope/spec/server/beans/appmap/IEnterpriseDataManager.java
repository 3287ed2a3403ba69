package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Runs metric data queries for a session. The async form returns a long and hands results to the
 * callback. The sync form blocks and returns time-sliced result sets, and can also throw
 * MetricQueryException.
 */
public interface IEnterpriseDataManager {
	/**
	 * Executes the query asynchronously; results are delivered to the
	 * supplied callback handle.
	 * 
	 * @param token
	 *            A verified SessionToken
	 * @param query
	 *            Description of the data required from the Manager.
	 * @param callbackHandle
	 *            Receives the results.
	 * 
	 * @throws IllegalSessionException
	 * @throws ConnectionException
	 */
	public abstract long executeAsyncQuery(SessionToken token, MetricDataQuery query, AsyncMetricDataResultSet callbackHandle) throws ConnectionException,
			IllegalSessionException;

	/**
	 * Executes the query synchronously.
	 * 
	 * @param token
	 *            A verified SessionToken
	 * @param query
	 *            The query being sent.
	 * 
	 * @return {@link ITimeslicedResultSet}
	 * 
	 * @throws ConnectionException
	 * @throws IllegalSessionException
	 * @throws MetricQueryException
	 */
	public abstract ITimeslicedResultSet[] executeSyncQuery(SessionToken token, MetricDataQuery query) throws ConnectionException, MetricQueryException,
			IllegalSessionException;


}
