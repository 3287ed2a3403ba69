package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An event query contains parameters for asking EM for a list of events based on
 * their properties within a specified timeframe.
 *  
 * 
 */
public class EventQuery extends AHistoricalEventQuery
{
	/** Serial UID for this class. */
	private static final long serialVersionUID = -5251400529001039313L;
	
	/** The metric prefix for this query. */
	private MetricPrefix fMetricPrefix;

	/** The types of events that should be returned by this query. A null array
	or an empty array will match all events.*/
	private String[] fEventTypes;

	/**
	 * This constructor only exists to support Externalizable. DO NOT USE!!!
	 */
	@Deprecated
	public EventQuery()
	{
		//Just do nothing
	}
	
	/**
	 * Creates an agent/metric prefix query which queries on all event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 */
	public EventQuery(HistoricalQueryRange timeRange, 
		MetricPrefix metricPrefix,
		String[] eventTypes)
	{
		// No limit is given, so Integer.MAX_VALUE serves as the cap. It passes the base
		// greater-than-zero check, and auto-limit is off.
		super(timeRange, false, Integer.MAX_VALUE);
		// Neither the prefix nor the types are null-checked. The array is kept by reference, so
		// later changes made by the caller show through getEventTypes.
		fMetricPrefix = metricPrefix;
		fEventTypes = eventTypes;
	}
	
	/**
	 * Creates an agent/metric prefix query which queries on all event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 * @param autoClamp Whether or not to automatically adjust the result size.
	 */
	public EventQuery(HistoricalQueryRange timeRange, 
		MetricPrefix metricPrefix,
		String[] eventTypes, 
		boolean autoClamp)
	{
		super(timeRange, autoClamp, Integer.MAX_VALUE);
		fMetricPrefix = metricPrefix;
		fEventTypes = eventTypes;
	}
	
	/**
	 * Creates an agent/metric prefix query which queries on all event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 * @param maxResults maximum number of events to return or -1 to indicate no maximum
	 */
	public EventQuery(HistoricalQueryRange timeRange, 
		MetricPrefix metricPrefix,
		String[] eventTypes, 
		int maxResults)
	{
		// Any negative value maps to Integer.MAX_VALUE, not just -1: -1 gives 2147483647 and 50
		// stays 50. Zero passes through and the base check rejects it with
		// IllegalArgumentException.
		super(timeRange, false, maxResults < 0 ? Integer.MAX_VALUE : maxResults);
		fMetricPrefix = metricPrefix;
		fEventTypes = eventTypes;
	}
	
	/**
	 * Returns the event types to query against.
	 * 
	 * @return The event types to query against. If the array is empty, then
	 * all event types will be matched. 
	 */
	public String[] getEventTypes()
	{
		// The stored array itself is returned, not a copy.
		return fEventTypes;
	}
	
	/**
	 * Returns the agent/metric prefix path to query against.
	 * @return The agent/metric prefix to query against.
	 */
	public MetricPrefix getMetricPrefix()
	{
		return fMetricPrefix;
	}
	
	/**	
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// These fields are written after the base fields, prefix before types. readExternal reads
		// them in that order, and AdvancedEventQuery appends its own data after them.
		out.writeObject(fMetricPrefix);
		out.writeObject(fEventTypes);
	}
	
	/**	
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		fMetricPrefix = (MetricPrefix)in.readObject();
		fEventTypes = (String[])in.readObject();
	}	
}
