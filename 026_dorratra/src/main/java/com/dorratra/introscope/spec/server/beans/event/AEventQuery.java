package com.dorratra.introscope.spec.server.beans.event;

import com.dorratra.introscope.em.client.properties.Messages;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An event query that contains query parameters for executing that query.
 */
public abstract class AEventQuery implements Externalizable
{
	/** The maximum number of events to be returned by this query. */
	private int fLimit;

	/** <code>true</code> if queries that match agents should be expanded to
	    match against all agents. */
	private boolean fExpandClusterAgentQueries = true;

	/** <code>true</code> if this query should automatically adjust its limits. */
	private boolean fAutoLimit;

	/**
	 * This constructor only exists to support Externalizable. DO NOT USE!!!
	 */
	@Deprecated
	public AEventQuery()
	{
		//Just do nothing
	}

	/**
	 * Constructor for an event query.
	 *
	 * @param   autoLimit       <code>true</code> if this query should automatically adjust its limits
	 * @param   maxLimit              The maximum number of events to be returned by this query.
	 * @throws  IllegalArgumentException  Thrown if <code>maxLimit</code> is not greater than zero.
	 */
	public AEventQuery(boolean autoLimit, int maxLimit)
	{
		// The check runs before any field is set, so a rejected limit leaves nothing
		// half-assigned. Zero and negatives throw IllegalArgumentException, for example 0 or -5,
		// so the smallest accepted limit is 1.
		checkMaxMatchesGreaterThanZero(maxLimit);
		fAutoLimit = autoLimit;
		// Neither constructor takes the expand-cluster flag, so it keeps its default of true.
		fLimit = maxLimit;
	}
	
	/**
	 * Sets the maximum number of events to be returned by this query.
	 * @param maxLimit The new maximum number of events to be returned by this query.
	 * @throws IllegalArgumentException Thrown if <code>maxLimit</code> is not greater than zero.
	 */
	public final void setLimit(int maxLimit)
	{
		// If the check fails, the previous limit stays in place.
		checkMaxMatchesGreaterThanZero(maxLimit);
		fLimit = maxLimit;
	}
	
	/**
	 * Gets the limit of events to be returned by this query.
	 * @return The limit of events to be returned by this query.
	 */
	public final int getLimit() 
	{
		return fLimit;
	}
	
	/**
	 * Returns <code>true</code> if this query should automatically adjust the limit
	 * of events returned by this query.
	 * 
	 * @return <code>true</code> if this query should automatically adjust the limit
	 * of events returned by this query.
	 */
	public final boolean isAutoLimit()
	{
		return fAutoLimit;
	}
	
	/**
	 * Sets whether or not this query should automatically adjust the limit of events
	 * returned by this query.
	 * 
	 * @param autoClamp whether or not this query should automatically adjust the limit of events
	 * returned by this query.
	 */
	public final void setAutoLimit(boolean autoClamp)
	{
		fAutoLimit = autoClamp;
	}
	
	/**
	 * Returns <code>true</code> if queries that match agents should be expanded to
	 * match against all agents.
	 * 
	 * @return <code>true</code> if queries that match agents should be expanded to
	 * match against all agents; <code>false</code> if queries that match agents 
	 * should not be expanded. 
	 */
	public final boolean isExpandClusterAgentQueries()
	{
		return fExpandClusterAgentQueries;
	}
	
	/**
	 * Sets whether or not queries that match agents should be expanded to
	 * match against all agents.
	 * 
	 * @param expandClusterAgentQueries <code>true</code> to expand queries that
	 * match agents to match all agents; <code>false</code> otherwise.
	 */
	public final void setExpandClusterAgentQueries(boolean expandClusterAgentQueries)
	{
		fExpandClusterAgentQueries = expandClusterAgentQueries;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		// This order is the stream layout: the int limit, then the expand flag, then the
		// auto-limit flag. readExternal must read fields in the same order, and subclasses write
		// their own fields after these.
		out.writeInt(fLimit);
		out.writeBoolean(fExpandClusterAgentQueries);
		out.writeBoolean(fAutoLimit);
	}

	/** 
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// The limit is taken from the stream as it is. The greater-than-zero check applies only in
		// the constructor and setLimit.
		fLimit = in.readInt();
		fExpandClusterAgentQueries = in.readBoolean();
		fAutoLimit = in.readBoolean();
	}
	
	/**
	 * Checks to see if the given <code>maxMatches</code> is greater than zero.
	 * @param maxMatches The value to check for greater than zero.
	 * @throws IllegalArgumentException Thrown if <code>maxMatches</code> is not greater
	 * than zero.
	 */
	private void checkMaxMatchesGreaterThanZero(int maxMatches)
	{
		if(maxMatches <= 0)
		{
			throw new IllegalArgumentException(Messages.getString("AEventQuery.MaxMatchesError_Log", Integer.valueOf(maxMatches))); //$NON-NLS-1$
		}
	}
}
