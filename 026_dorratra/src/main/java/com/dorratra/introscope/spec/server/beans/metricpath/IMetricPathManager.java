/*
 * Declares a message service that finds the metric prefixes a specifier matches for a session
 * between a start and end time. It either returns them directly or sends them to a
 * MetricPathNotification, and it can report how many matchers are running.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IMetricPathManager extends IMessageService
{
	/**
	 * Interface fields are implicitly public static final; these two hold the largest long and -1.
	 */
	long kIntoTheFuture = Long.MAX_VALUE;
	long kNow = -1;

	MetricPrefix[] executeSyncQuery(SessionToken aSessionToken, IMetricPrefixSpecifier aSpecifier, long aStartTime, long aEndTime)
		throws ConnectionException, IllegalSessionException, MetricQueryException;

	/**
	 * Returns nothing, since results arrive through aNotification. Only this form declares
	 * EndpointNotFoundException.
	 */
	void executeAsyncQuery(SessionToken aSessionToken, IMetricPrefixSpecifier aSpecifier, long aStartTime, long aEndTime,
			MetricPathNotification aNotification)
		throws ConnectionException, IllegalSessionException, EndpointNotFoundException, MetricQueryException;
		
	/**
	 * Takes no session or specifier and declares only ConnectionException.
	 */
	int getNumberOfOngoingMatchers()
		throws ConnectionException;
}
