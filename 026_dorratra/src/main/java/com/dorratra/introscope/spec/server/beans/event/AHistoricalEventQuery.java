package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An event query that happens over some range of historical data.
 */
public abstract class AHistoricalEventQuery extends AEventQuery
{
	/** The historical range for this query. */
	private HistoricalQueryRange fHistoricalQueryRange;
	
	/**
	 * This constructor only exists to support Externalizable. DO NOT USE!!!
	 */
	@Deprecated
	public AHistoricalEventQuery()
	{
		//Just do nothing
	}
	
	/**
	 * Creates an event query.
	 *  
	 * @param timeRange The time range for the query.
	 * @param autoClamp <code>true</code> if this query should automatically adjust its limits
	 * @param maxResults The maximum number of events to be returned by this query.
	 */
	public AHistoricalEventQuery(HistoricalQueryRange timeRange, boolean autoClamp, int maxResults)
	{
		// super runs first, so an invalid limit is reported before a null time range is.
		super(autoClamp, maxResults);
		// A null range throws NullPointerException, so a query built through this constructor
		// always holds a range.
		if(timeRange == null)
		{
			throw new NullPointerException(Messages.getString("AHistoricalEventQuery.NullTimeRangeError_Log")); //$NON-NLS-1$
		}
		fHistoricalQueryRange = timeRange;
	}
	
	/**
	 * Returns the time range for this query.
	 * @return The time range for this query.
	 */
	public final HistoricalQueryRange getHistoricalQueryRange() 
	{
		return fHistoricalQueryRange;
	}

	
	/** 
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// The range comes after the base fields, matching the order in writeExternal.
		fHistoricalQueryRange = (HistoricalQueryRange) in.readObject();
	}

	/** 
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fHistoricalQueryRange);
	}	
}
