package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An event query that supports additional options for returning events
 * within the requested time range, such as returning the least recent
 * events when the query is clamped.
 */
public class AdvancedEventQuery extends EventQuery
{
	/** Serial version UID for backward compatibility.*/
	private static final long serialVersionUID = 8507795337765022335L;
	/** Version of this event query. */
	private static final int kVersionNumber = 1;
	
	/** Whether or not to return only the least recent events when this query is clamped. */
	private boolean fReturnLeastRecent;

	/**
	 * This constructor only exists to support Externalizable. DO NOT USE!!!
	 */
	@Deprecated
	public AdvancedEventQuery()
	{
		//Just do nothing
	}
	
	/**
	 * Creates an advanced event query for all the event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param  eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 */
	public AdvancedEventQuery(HistoricalQueryRange timeRange, MetricPrefix metricPrefix, String[] eventTypes)
	{
		// With no limit given, EventQuery uses Integer.MAX_VALUE with auto-limit off.
		super(timeRange, metricPrefix, eventTypes);
	}
	
	/**
	 * Creates an advanced event query for all the event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param  eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 * @param autoLimit Whether or not to automatically clamp the result size.
	 */
	public AdvancedEventQuery(HistoricalQueryRange timeRange, MetricPrefix metricPrefix, String[] eventTypes, boolean autoLimit)
	{
		super(timeRange, metricPrefix, eventTypes, autoLimit);
	}
	
	/**
	 * Creates an advanced event query for all the event types.
	 * 
	 * @param  timeRange  The time range for the query.
	 * @param  metricPrefix  An agent/metric prefix for the query or <code>"*"</code>
	 * to match any.
	 * @param  eventTypes  An array of event type strings to query against. If the
	 * array exists, but is empty, then all event types will be matched on.
	 * @param maxResults maximum number of events to return or -1 to indicate no maximum
	 */
	public AdvancedEventQuery(HistoricalQueryRange timeRange, MetricPrefix metricPrefix, String[] eventTypes, int maxResults)
	{
		// A negative maxResults, for example -1, becomes Integer.MAX_VALUE in EventQuery. Zero
		// still fails the base check.
		super(timeRange, metricPrefix, eventTypes, maxResults);
	}
	
	/**
	 * Sets whether or not when this query is clamped, it should return the least
	 * recent events.
	 * 
	 * @param returnLeastRecent <code>true</code> if this query should return the least
	 * recent events when clamped; <code>false</code> otherwise.
	 */
	public void setReturnLeastRecentEvents(boolean returnLeastRecent)
	{
		fReturnLeastRecent = returnLeastRecent;
	}
	
	/**
	 * Returns whether or not when this query is clamped, it should return the least
	 * recent events.
	 * 
	 * @return <code>true</code> if this query should return the least
	 * recent events when clamped; <code>false</code> otherwise.
	 */
	public boolean returnLeastRecentEvents()
	{
		return fReturnLeastRecent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The stream holds all parent data, then this version int, then the flag. readExternal
		// reads the flag only when the stored version equals kVersionNumber. Changing the constant
		// therefore changes which streams keep their flag.
		out.writeInt(kVersionNumber);
		out.writeBoolean(fReturnLeastRecent);
	}

	/**
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		int versionNumber = in.readInt();
		// For any other version the boolean is not read, and fReturnLeastRecent keeps its current
		// value, which is false on a freshly created object.
		if(versionNumber == kVersionNumber)
		{
			fReturnLeastRecent = in.readBoolean();
		}
		else
		{
			Assertion.wilyFail(Messages.getString("AdvancedEventQuery.UnsupportedVersionNumberError_Log", Integer.valueOf(versionNumber), getClass().getName())); //$NON-NLS-1$
		}
	}
}
