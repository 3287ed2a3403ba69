package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This specifies a query for metric data. It permits the caller to specify the
 * metric name spaces, the frequency (or period) of the query, the range of time
 * for which the query is issued, and flags controlling how the results are
 * aggregated and returned.
 */
public class MetricDataQuery implements IConstructorExternalizable
{
	/** The metric specifier. */
	private IMetricSpecifier fSpecifier;
	/** The time range of interest for this query. */
	private HistoricalQueryRange fTimeRange;
	/** The maximum number of metrics that can be returned from this query. */
	private int fMaximumMetricMatches;
	/** The metric to cross (time the same metric across all agents) aggregate. */
	private Metric fCrossMetricAggregatedMetric;
	/** Filter to apply to query. */
	private TopNFilter fFilter;

	private IMetricQueryFunction fQueryFunction;

	/**
	 * the flag is organized as a bit field:<br>
	 * bit 1: time aggregate all results <br>
	 * bit 2: should timeslice broken assumption be created? <br>
	 * bit 3: should each metric be sliced, even if no data (for tick graphs,
	 * mostly) <br>
	 * bit 4: set the query to be of high priority <br>
	 * bit 5: send exception when historical data incomplete <br>
	 * bit 6: merge metrics with the same path <br>
	 * bit 7: send exception when live data incomplete <br>
	 */

	private byte fFlags;
	private static final byte kTimeAggregateAllResults = 1;

	private static final byte kCreateTimesliceHoles = 2;
	private static final byte kSendFillerTimeslices = 4;
	private static final byte kHighPriority = 8;
	private static final byte kSendExceptWhenHistIncomplete = 16;
	private static final byte kMergeOnSpace = 32;
	private static final byte kSendExceptionWhenLiveIncomplete = 64;

	/** For detailed trace messages. */
	private transient boolean fTracing;

	/**
	 * Necessary for all IConstructorExternalizable implementations.
	 */
	public MetricDataQuery(ObjectInput in) throws ClassNotFoundException, IOException
	{
		this.fSpecifier = (IMetricSpecifier) in.readObject();
		this.fTimeRange = (HistoricalQueryRange) in.readObject();
		this.fMaximumMetricMatches = in.readInt();
		this.fCrossMetricAggregatedMetric = (Metric) in.readObject();
		this.fFilter = (TopNFilter) in.readObject();
		this.fQueryFunction = (IMetricQueryFunction) in.readObject();
		this.fFlags = in.readByte();
	}

	/**
	 * This constructs a Metric Data Query with the metric specifier and time
	 * range. The time range will default to now into the future if the time
	 * range passed in is null.
	 * 
	 * @param specifier
	 * @param timeRange
	 */
	public MetricDataQuery(IMetricSpecifier specifier, HistoricalQueryRange timeRange)
	{
		this.fSpecifier = specifier;
		initialize(timeRange);
	}

	/**
	 * This is equivalent to:
	 * <code>MetricDataQuery(specifier, (HistoricalQueryRange)null);</code>
	 * 
	 * @param specifier
	 */
	public MetricDataQuery(IMetricSpecifier specifier)
	{
		this(specifier, HistoricalQueryRange.getNowIntoTheFuture());
	}

	public MetricDataQuery(IMetricSpecifier specifier, Frequency frequency)
	{
		this.fSpecifier = specifier;
		HistoricalQueryRange timeRange = new HistoricalQueryRange(31, 0L, 34, 0L, frequency);

		initialize(timeRange);
	}

	public static MetricDataQuery getMetricDataQuery(MetricDataQuery queryToClone, IMetricSpecifier specifier)
	{
		MetricDataQuery query = new MetricDataQuery(specifier, queryToClone.getTimeRange());
		query.fMaximumMetricMatches = queryToClone.fMaximumMetricMatches;
		query.fCrossMetricAggregatedMetric = queryToClone.fCrossMetricAggregatedMetric;
		query.fFilter = queryToClone.fFilter;
		query.fQueryFunction = queryToClone.fQueryFunction;
		query.fFlags = queryToClone.fFlags;
		return query;
	}

	private void initialize(HistoricalQueryRange timeRange)
	{
		fMaximumMetricMatches = Integer.MAX_VALUE;
		fFlags = kHighPriority | kSendExceptWhenHistIncomplete;

		if (timeRange != null)
		{
			fTimeRange = timeRange;
		}
		else
		{
			fTimeRange = HistoricalQueryRange.getNowIntoTheFuture();
		}
	}

	/**
	 * Set the TimeRange for this Query. This should only be done in special
	 * circumstances.
	 * 
	 * @param timeRange
	 */
	public void setTimeRange(HistoricalQueryRange timeRange)
	{
		if (timeRange != null)
		{
			fTimeRange = timeRange;
		}
		else
		{
			fTimeRange = HistoricalQueryRange.getNowIntoTheFuture();
		}
	}

	public void setMaximumMetricMatches(int max)
	{
		if (this.getFilter() != null)
		{
			assert false : Messages.getString("MetricDataQuery.ClampValueError_Log");
		}
		else
		{
			// the maximum number of metrics that can be returned as a result of
			// this query.
			fMaximumMetricMatches = max;
		}
	}

	/**
	 * Call this method to set whether or not this is a high priority query.
	 * 
	 * @param isHighPriority
	 */
	public void setHighPriority(boolean isHighPriority)
	{
		if (isHighPriority)
		{
			fFlags |= kHighPriority;
		}
		else
		{
			fFlags &= ~kHighPriority;
		}
	}

	/**
	 * To find out whether this is a high priority query, call this method.
	 * 
	 * @return true if this is a high priority query, false otherwise
	 */
	public boolean getIsHighPriority()
	{
		if ((fFlags & kHighPriority) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the TimeRange for this Query.
	 * 
	 * @return this is the TimeRange for this Query.
	 */
	public HistoricalQueryRange getTimeRange()
	{
		return fTimeRange;
	}

	/**
	 * This is the metric specifier.
	 * 
	 * @return the Metric Specifier.
	 */
	public IMetricSpecifier getMetricSpecifier()
	{
		return this.fSpecifier;
	}

	/**
	 * Sets the metric specifier.
	 */
	public void setMetricSpecifier(IMetricSpecifier specifier)
	{
		this.fSpecifier = specifier;
	}

	/**
	 * Time Aggregates (or blurs) metrics. Each matched metric for each
	 * timeslice is aggregated ( min, max, avg and sum(value*count)* are added.
	 * 
	 * @param aggregateAllResults
	 */
	public void setTimeAggregateAllResults(boolean aggregateAllResults)
	{
		if (aggregateAllResults)
		{
			this.fFlags = (byte) (this.fFlags | kTimeAggregateAllResults); // OR
			// with
			// aggregate
			// flag
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kTimeAggregateAllResults)); // mask
			// away
			// aggregate
			// flag
		}
	}

	public boolean isTimeAggregateAllResults()
	{
		if ((this.fFlags & kTimeAggregateAllResults) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determines whether metrics with the same path are to be returned in
	 * different timeslices or merged into one. <br>
	 * Set this value to true if metrics with the same path are to be summed into
	 * one. <br>
	 * Set this value to false if metrics with the same path are to be summed
	 * into separate timeslices in the returned result TimeSlicedReportFormat.
	 * 
	 * 
	 */
	public void setMergeOnSpace(boolean mergeOnSpace)
	{
		if (mergeOnSpace)
		{
			this.fFlags = (byte) (this.fFlags | kMergeOnSpace);
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kMergeOnSpace));
		}
	}

	public boolean isMergeOnSpace()
	{
		if ((this.fFlags & kMergeOnSpace) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determines whether the query should fail upon receiving incomplete
	 * results.
	 * 
	 * @param sendException
	 */
	public void sendExceptionOnIncompleteResults(boolean sendException)
	{
		if (sendException)
		{
			this.fFlags = (byte) (this.fFlags | kSendExceptionWhenLiveIncomplete);
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kSendExceptionWhenLiveIncomplete));
		}
	}

	/**
	 * Returns whether an exception will be sent by the query when it fetches
	 * incomplete data.
	 * 
	 * @return whether an exception will be sent when there are incomplete result
	 *         returned by the query
	 * @see #sendExceptionOnIncompleteResults
	 */
	public boolean sendsExceptionOnIncompleteResults()
	{
		if ((this.fFlags & kSendExceptionWhenLiveIncomplete) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setSendExceptionWhenHistoricalIncomplete(boolean sendException)
	{
		if (sendException)
		{
			this.fFlags = (byte) (this.fFlags | kSendExceptWhenHistIncomplete);
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kSendExceptWhenHistIncomplete));
		}
	}

	public boolean sendsExceptionWhenHistoricalIncomplete()
	{
		if ((this.fFlags & kSendExceptWhenHistIncomplete) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getMaximumMetricMatches()
	{
		return fMaximumMetricMatches;
	}

	/**
	 * Returns whether this query is filling out timeslices that have no data.
	 * 
	 * @return true if filler timeslices are sent
	 */
	public boolean isSendFillerTimeslices()
	{
		if ((this.fFlags & kSendFillerTimeslices) != 0)
		{
			return true;
		}

		else
		{
			return false;
		}
	}

	/**
	 * Used to tell the query engine whether timeslices that have no data are
	 * to be sent as well.
	 * 
	 * @param sendFillerTimeslices
	 */
	public void setSendNullTimeslicesIfNoData(boolean sendFillerTimeslices)
	{

		if (sendFillerTimeslices)
		{
			this.fFlags = (byte) (this.fFlags | kSendFillerTimeslices);
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kSendFillerTimeslices));
		}
	}

	/**
	 * Write object state: specifier, time range, maximum metric matches,
	 * cross metric aggregated metric, filter, query function and flags.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(this.fSpecifier);
		out.writeObject(this.fTimeRange);
		out.writeInt(this.fMaximumMetricMatches);
		out.writeObject(this.fCrossMetricAggregatedMetric);
		out.writeObject(this.fFilter);
		out.writeObject(this.fQueryFunction);
		out.writeByte(this.fFlags);
	}

	public MetricDataQuery cloneQuery()
	{
		MetricDataQuery query = new MetricDataQuery(this.fSpecifier, this.fTimeRange);
		query.fMaximumMetricMatches = this.fMaximumMetricMatches;
		query.fCrossMetricAggregatedMetric = this.fCrossMetricAggregatedMetric;
		query.fFilter = this.fFilter;
		query.fTracing = this.fTracing;
		query.fQueryFunction = this.fQueryFunction;
		query.fFlags = this.fFlags;
		return query;
	}

	/**
	 * Sets the metric to aggregate across all agents.
	 * 
	 * @param aggregatedAttribute
	 */
	public void setCrossMetricAggregationMetric(Metric aggregatedAttribute)
	{
		this.fCrossMetricAggregatedMetric = aggregatedAttribute;
	}

	public Metric getCrossMetricAggregratedMetric()
	{
		return this.fCrossMetricAggregatedMetric;
	}

	/** Tests to see if a cross mertic aggregation is requested. */
	public boolean isCrossMetricAggregating()
	{
		if (this.fCrossMetricAggregatedMetric != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Causes the underlying query implementation to produce timeslice gaps
	 * instead of timeslice multiples.
	 */
	public void setCreateTimesliceHoles(boolean createHoles)
	{
		if (createHoles)
		{
			this.fFlags = (byte) (this.fFlags | kCreateTimesliceHoles);
		}
		else
		{
			this.fFlags = (byte) (this.fFlags & (~kCreateTimesliceHoles));
		}
	}

	public void setQueryFunction(IMetricQueryFunction function)
	{
		this.fQueryFunction = function;
	}

	public IMetricQueryFunction getQueryFunction()
	{
		return this.fQueryFunction;
	}

	/**
	 * Returns true if this query should create holes between timeslices that
	 * can not be concatenated.
	 * 
	 * @see #setCreateTimesliceHoles
	 */
	public boolean getTimesliceHoles()
	{

		if ((this.fFlags & kCreateTimesliceHoles) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public TopNFilter getFilter()
	{
		return this.fFilter;
	}

	public void setFilter(TopNFilter filter)
	{
		this.fFilter = filter;
		this.fMaximumMetricMatches = Integer.MAX_VALUE;
	}

	/**
	 * Enables detailed trace messages for this query.
	 * 
	 * @param debug
	 */
	public void setTracing(boolean debug)
	{
		this.fTracing = debug;
	}

	public boolean isTracing()
	{
		return this.fTracing;
	}

	public String toString()
	{
		String s = "";
		s += "specifier: " + this.fSpecifier;
		s += " timeRange: " + fTimeRange;
		s += " frequency: " + fTimeRange.getFrequency().getPeriodInMilliseconds();
		s += " max: " + fMaximumMetricMatches;
		s += " aggall: " + ((fFlags & kTimeAggregateAllResults) != 0);
		s += " crossmetricrollup: " + this.fCrossMetricAggregatedMetric;
		s += " top n filter: " + this.fFilter;
		s += " flags: " + this.fFlags;
		return s;
	}

	public Frequency getFrequency()
	{
		return this.fTimeRange.getFrequency();
	}
}
