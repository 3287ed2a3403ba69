/*
 * Collects the parameters of a monitor-events subscription through its Builder. build copies the
 * builder's lists into unmodifiable ones, so builder calls made after build leave an existing
 * params object unchanged. An empty list of event types turns isAllEvents on. The locale starts as
 * the JVM default unless addLocale replaces it.
 */
package com.dorratra.apm.monitor;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What a subscription to monitor events asks for: the event types (all when none is named), the
 * servers (all cluster nodes, or the collectors named) and the locale of the texts.
 *
 * @param <T> the type of the event types
 */
public class EventMonitorParams<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SessionToken fSessionToken;

	private final List<T> fEventTypes;

	private final boolean fAllEvents;

	private final List<CollectorInfo> fCollectors;

	private final boolean fAllClusterNodes;

	private final Locale fLocale;

	private EventMonitorParams(Builder<T> builder)
	{
		fSessionToken = builder.fSessionToken;
		// The copy is taken when build runs, so a builder can be reused and will not alter params
		// that were already built.
		fEventTypes = Collections.unmodifiableList(new ArrayList<T>(builder.fEventTypes));
		// Example: with no addEventType call and no subscribeToAllEvents call, isAllEvents is
		// true. With one type added and no subscribe call, it is false.
		fAllEvents = builder.fAllEvents || builder.fEventTypes.isEmpty();
		fCollectors = Collections.unmodifiableList(new ArrayList<CollectorInfo>(builder.fCollectors));
		// Unlike event types, naming no collectors does not imply all nodes. This flag is true
		// only when subscribeToAllClusterNodes was called.
		fAllClusterNodes = builder.fAllClusterNodes;
		fLocale = builder.fLocale;
	}

	public SessionToken getSessionToken()
	{
		return fSessionToken;
	}

	public List<T> getEventTypes()
	{
		return fEventTypes;
	}

	public boolean isAllEvents()
	{
		return fAllEvents;
	}

	public List<CollectorInfo> getCollectors()
	{
		return fCollectors;
	}

	public boolean isAllClusterNodes()
	{
		return fAllClusterNodes;
	}

	public Locale getLocale()
	{
		return fLocale;
	}

	/**
	 * Puts the parameters of a subscription together.
	 */
	public static class Builder<T>
	{
		private final SessionToken fSessionToken;

		private final List<T> fEventTypes = new ArrayList<T>();

		private boolean fAllEvents;

		private final List<CollectorInfo> fCollectors = new ArrayList<CollectorInfo>();

		private boolean fAllClusterNodes;

		private Locale fLocale = Locale.getDefault();

		public Builder(SessionToken sessionToken)
		{
			fSessionToken = sessionToken;
		}

		/**
		 * Each call appends, so duplicates are kept, and a null type is added as well.
		 */
		public Builder<T> addEventType(T eventType)
		{
			fEventTypes.add(eventType);
			return this;
		}

		public Builder<T> subscribeToAllEvents()
		{
			fAllEvents = true;
			return this;
		}

		public Builder<T> addCollector(CollectorInfo collector)
		{
			// Null collectors are skipped, so the built list holds only the collectors actually
			// given.
			if (collector != null)
			{
				fCollectors.add(collector);
			}
			return this;
		}

		public Builder<T> subscribeToAllClusterNodes()
		{
			fAllClusterNodes = true;
			return this;
		}

		public Builder<T> addLocale(Locale locale)
		{
			// Replaces the default locale; passing null leaves the locale null.
			fLocale = locale;
			return this;
		}

		public EventMonitorParams<T> build()
		{
			return new EventMonitorParams<T>(this);
		}
	}
}
