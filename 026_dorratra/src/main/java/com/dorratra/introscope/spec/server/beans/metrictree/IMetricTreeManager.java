package com.dorratra.introscope.spec.server.beans.metrictree;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Every method here can throw ConnectionException, since calls go through the message service.
 */
public interface IMetricTreeManager extends IMessageService
{
	/**
	 * Interface fields are implicitly public static final. -1 lies before any epoch-millisecond
	 * timestamp, so it cannot collide with a real time.
	 */
	public long kNow = -1;

	/**
	 * No real timestamp reaches Long.MAX_VALUE, so an end time of this value never expires.
	 */
	public long kIntoTheFuture = Long.MAX_VALUE;

	/**
	 * Executes a synchronous tree query.
	 * 
	 * @param token the {@link SessionToken}.
	 * @param specifier the specifier of the metric tree items to search for.
	 * @param startTimeMs the start time
	 * @param endTimeMs the end time or kIntoTheFuture
	 * @return synchronous metric tree item expansion result.
	 * @throws ConnectionException
	 * @throws IllegalSessionException if the given token is not a valid SessionToken.
	 * @throws MetricQueryException if there is an error in the request.
	 */
	public IAgentMetricTreeItem[] executeSyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier,
			long startTimeMs, long endTimeMs) throws ConnectionException, IllegalSessionException, MetricQueryException;

	/**
	 * Executes an asynchronous tree query. The matching items are sent via the provided notification.
	 * 
	 * @param token the {@link SessionToken}.
	 * @param specifier the specifier of the metric tree items to search for.
	 * @param startTimeMs the start time
	 * @param endTimeMs the end time or kIntoTheFuture
	 * @param notification the callback which receives the query result
	 * @throws ConnectionException
	 * @throws IllegalSessionException if the given token is not a valid SessionToken.
	 * @throws EndpointNotFoundException if the callback was not valid
	 * @throws MetricQueryException if there is an error in the request.
	 */
	public void executeAsyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier, long startTimeMs, long endTimeMs,
			MetricPathNotification notification) throws ConnectionException, IllegalSessionException, EndpointNotFoundException,
			MetricQueryException;

	/**
	 * Returns the number of tree query currently being executed.
	 * 
	 * @return the number of tree query currently being executed.
	 * @throws ConnectionException
	 */
	public int getNumberOfOngoingMatchers() throws ConnectionException;

	/**
	 * Throws MetricPathNotFoundException instead of returning null when no resource exists for the
	 * prefix.
	 */
	public ESEResourceIntrinsics getResourceIntrinsics(MetricPrefix metricPrefix) throws ConnectionException,
			MetricPathNotFoundException;

	/**
	 * Throws MetricNotFoundException instead of returning null when the metric is not known.
	 */
	public MetricIntrinsics getMetricIntrinsics(Metric metric) throws ConnectionException, MetricNotFoundException;

}
