package com.dorratra.introscope.application.common;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

import java.util.Map;

/**
 * This interface should never be exposed to any non-admin clients.
 *
 * callbacks will send alerts grouped in the same way as their listener.
 * By default this is ALERT_TYPE_PERF_PROBLEM for backend and frontend appmaps
 * and ALERT_TYPE_PID for deployment map overview level
 *
 * @internalapi
 * @exclude
 */
public interface IAppMapAlertStateNotification
extends ICallback
{
	/**
	 * @param statusMap A map of alert status changes to send to the Client
	 * @throws ConnectionException
	 */
	void noticeAlertStateChange(
		final Map<MetricPrefix, Integer> statusMap
    )
	throws ConnectionException;
}
