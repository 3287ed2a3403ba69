package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple event query implementation. Configures a query based on the query string,
 * the time range (<tt>HistoricalQueryRange</tt>), and the maximum number of results to return. 
 */
public class SimpleEventQuery extends AHistoricalEventQuery
{
	/** Serial version UID for backward compatibility.*/
	private static final long serialVersionUID = 3429598519096954904L;

	/** String representing the query. */
	private String fQuery;

	/**
	 * Creates a SimpleEventQuery. This is needed to support Externalizable.
	 */
	public SimpleEventQuery()
	{
		// nothing to do.
	}
	
	/**
	 * Creates a SimpleEventQuery with the specified query and a maximum number
	 * of events to return.
	 * 
	 * @param timeRange the time range for this query.
	 * @param query the query.
	 * @param maxResults the maximum number of events to return.
	 */
	public SimpleEventQuery(HistoricalQueryRange timeRange, String query, int maxResults)
	{
		// Unlike EventQuery, maxResults is not mapped here, so -1 throws IllegalArgumentException.
		super(timeRange, false, maxResults);
		fQuery = query;
	}
	
	/**
	 * Creates a SimpleEventQuery with the specified query and whether it
	 * automatically adjusts its limits.
	 * 
	 * @param timeRange the time range for this query.
	 * @param query the query.
	 * @param autoClamp <code>true</code> if this query should automatically adjust its limits
	 */
	public SimpleEventQuery(HistoricalQueryRange timeRange, String query, boolean autoClamp)
	{
		super(timeRange, autoClamp, Integer.MAX_VALUE);
		fQuery = query;
	}
	
	/**
	 * Creates a copy of the specified <code>SimpleEventQuery</code>.
	 * @param query the <code>SimpleEventQuery</code> to create a copy of.
	 */
	public SimpleEventQuery(SimpleEventQuery query)
	{
		// The copy shares the original's HistoricalQueryRange and query string. The expand-cluster
		// flag is not copied and is true in the copy whatever the source held.
		super(query.getHistoricalQueryRange(), query.isAutoLimit(), query.getLimit());
		fQuery = query.getQuery();
	}
	
	/**
	 * Creates a SimpleEventQuery with the specified query and time range. This
	 * query automatically adjusts its limits.
	 *
	 * @param timeRange the time range for this query.
	 * @param query the query.
	 */
	public SimpleEventQuery(HistoricalQueryRange timeRange, String query)
	{
		// Unlike the constructor that takes a boolean, this one always turns auto-limit on, with
		// Integer.MAX_VALUE as the limit.
		super(timeRange, true, Integer.MAX_VALUE);
		fQuery = query;
	}
	
	/**
	 * Returns the query.
	 * 
	 * @return the query.
	 */
	public final String getQuery()
	{
		return fQuery;
	}
	
	/**
	 * Sets the query for this query.
	 * 
	 * @param query the query.
	 */
	public void setQuery(String query)
	{
		fQuery = query;
	}
	
	/**	
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// The query string is read after the base fields, matching the order in writeExternal.
		fQuery = (String)in.readObject();
	}
	
	/**	
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fQuery);
	}
}
