package com.dorratra.apm.em.monitor.isengard.notification;

import com.dorratra.apm.monitor.CollectorInfo;

import java.io.Serializable;

/**
 * Tells a subscriber that the events of a server are all cleared, e.g. when it left the cluster.
 *
 * @param <T> the type of the events cleared
 */
public class EventsClearNotification<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final CollectorInfo fCollector;

	public EventsClearNotification(CollectorInfo collector)
	{
		fCollector = collector;
	}

	/**
	 * @return the server whose events are cleared
	 */
	public CollectorInfo getCollector()
	{
		return fCollector;
	}
}
