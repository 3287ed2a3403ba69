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
 * writeExternal writes every field except fTracing in a fixed order, so a deserialized query
 * starts untraced.
 */
public class MetricDataQuery implements IConstructorExternalizable
{
	private IMetricSpecifier fSpecifier;
	private HistoricalQueryRange fTimeRange;
	private int fMaximumMetricMatches;
	private Metric fCrossMetricAggregatedMetric;
	private TopNFilter fFilter;
	private IMetricQueryFunction fQueryFunction;
	/**
	 * Holds the k* bits below. All seven fit in one byte, which is also how it is serialized.
	 */
	private byte fFlags;

    /**
	 * flag indicates whether to time aggregate all results
	 */
	private static final byte kTimeAggregateAllResults        = 1,
	/**
	 * flag indicates whether to create holes in timeslices
	 */
	                          kCreateTimesliceHoles           = 2,
	/**
	 * flag indicates whether to send filler timeslices if no data
	 */
	                          kSendFillerTimeslices           = 4,
	/**
	 * internal flag that specifies whether this request is high-priority or not
	 */
	                          kHighPriority                   = 8,
	/**
	 * Flag indicates whether you want a query exception
	 * to be thrown in the case that results are incomplete
	 * for historical queries */
	                          kSendExceptWhenHistIncomplete   = 16,
	                          /**
	 * flag indicates whether to merge on space
	 */
	                          kMergeOnSpace                   = 32,
	                          /**
	 * Flag indicates whether you want a query exception
	 * to be thrown in the case that results are incomplete
	 * for live queries */
	                          kSendExceptionWhenLiveIncomplete = 64;
	
	/**
	 * fTracing is not serialized.
	 */
	private transient boolean fTracing;
	
	/**
	 * Fields must be read in exactly the order writeExternal writes them. Unlike the other
	 * constructors, a null time range is kept as written here.
	 */
	public MetricDataQuery(ObjectInput in) throws ClassNotFoundException, IOException
	{
		fSpecifier = (IMetricSpecifier) in.readObject();
		fTimeRange = (HistoricalQueryRange) in.readObject();
		fMaximumMetricMatches = in.readInt();
		fCrossMetricAggregatedMetric = (Metric)in.readObject();
		fFilter = (TopNFilter)in.readObject();
        fQueryFunction = (IMetricQueryFunction)in.readObject();
        fFlags = in.readByte();
	}

	/**
	 * Creates a query over the given time range; a null time range means now into the future.
	 */
	public MetricDataQuery(IMetricSpecifier specifier, HistoricalQueryRange timeRange)
	{
		fSpecifier = specifier;
		initialize(timeRange);
	}

	/**
	 * Construction of live request. Will get live data
	 */
	public MetricDataQuery(IMetricSpecifier specifier)
	{
		this(specifier, HistoricalQueryRange.getNowIntoTheFuture());
	}
	
	
	/** 
	 * Create a MetricDataQuery with the given frequency.
	 */
	public MetricDataQuery(IMetricSpecifier specifier, Frequency freq)
	{
		fSpecifier = specifier;
		// The frequency travels inside the time range, and getFrequency reads it back from there.
		HistoricalQueryRange hQueryRange = new HistoricalQueryRange(31, 0L, 34, 0L, freq);
		initialize(hQueryRange);
	}

	/*
	 * copy data query but with a different specifier
	 */
	public static MetricDataQuery getMetricDataQuery(MetricDataQuery format, IMetricSpecifier newSpecifier)
	{
		// The filter, aggregated metric and query function objects are shared with the source.
		// Unlike cloneQuery, tracing is not carried over. The copied flags replace the
		// constructor's defaults.
		MetricDataQuery msdQuery = new MetricDataQuery(newSpecifier, format.getTimeRange());
		msdQuery.fMaximumMetricMatches = format.fMaximumMetricMatches;
		msdQuery.fCrossMetricAggregatedMetric = format.fCrossMetricAggregatedMetric;
		msdQuery.fFilter = format.fFilter;
		msdQuery.fQueryFunction = format.fQueryFunction;
		msdQuery.fFlags = format.fFlags;
		return msdQuery;
	}
	
	private void initialize(HistoricalQueryRange timeRange)
	{
		// Integer.MAX_VALUE is also the value setFilter resets the limit to.
		fMaximumMetricMatches = Integer.MAX_VALUE;
		// The default is 8 | 16 = 24: high priority, plus an exception on incomplete historical
		// results. All other flags are off.
		fFlags = kSendExceptWhenHistIncomplete | kHighPriority;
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
	 * Sets the time range; a null time range means now into the future.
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

	/**
	 * Sets the maximum number of metric matches; ignored when a filter is set.
	 * @param max
	 */
    public void setMaximumMetricMatches(int max)
    { 
        // While a filter is set the new limit is dropped. With assertions enabled this throws
        // AssertionError, and only then is the message looked up.
        if (getFilter() != null)
        {
          assert false : Messages.getString("MetricDataQuery.ClampValueError_Log");
        }
        else
        {
        	fMaximumMetricMatches = max;
        }
    }

    public void setHighPriority(boolean isHighPriority)
    {
    	if (isHighPriority)
    	{
    		fFlags |= kHighPriority;
        }
    	else
    	{
    		// The compound assignment narrows the int result back to byte, which a plain
    		// assignment would need a cast for.
    		fFlags &= ~kHighPriority;
        }
    }

    /*
     * does this have high priority
     */
    public boolean getIsHighPriority()
    {
		if ((fFlags & kHighPriority) != 0) {
			return true;
		}
		else {
			return false;
		}
    }
	
	public HistoricalQueryRange getTimeRange() {
		return fTimeRange;
	}

	public IMetricSpecifier getMetricSpecifier() {
		return fSpecifier;
	}

	public void setMetricSpecifier(IMetricSpecifier spec)
	{
		fSpecifier = spec;
	}

	public void setTimeAggregateAllResults(boolean aggregateAllResults) {
		if (aggregateAllResults) {
			fFlags |= kTimeAggregateAllResults;
		}
		else {
			fFlags &= ~kTimeAggregateAllResults;
		}
	}

	public boolean isTimeAggregateAllResults() {
		if ((fFlags & kTimeAggregateAllResults) != 0) {
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * See kMergeOnSpace
	 * @param mergeOnSpace
	 */
	public void setMergeOnSpace(boolean mergeOnSpace) {
		if (mergeOnSpace) {
			fFlags |= kMergeOnSpace;
		}
		else {
			fFlags &= ~kMergeOnSpace;
		}
	}

	/**
	 * See kMergeOnSpace
	 */
	public boolean isMergeOnSpace() {
		if ((fFlags & kMergeOnSpace) != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Sets whether an exception is sent when live query results are incomplete.
	 *  
	 * @param sendException
	 */	
	public void sendExceptionOnIncompleteResults(boolean sendException) {
		// This covers live results only. The historical case uses the separate
		// kSendExceptWhenHistIncomplete bit.
		if (sendException) {
			fFlags |= kSendExceptionWhenLiveIncomplete;
		}
		else {
			fFlags &= ~kSendExceptionWhenLiveIncomplete;
		}
	}

	/**
	 * Checks whether an exception is sent when live query results are incomplete.
	 * @return true if an exception will be sent for incomplete live results
	 */	
	public boolean sendsExceptionOnIncompleteResults()
	{
		if ((kSendExceptionWhenLiveIncomplete & fFlags) != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Sets whether an exception is sent when historical query results are incomplete.
	 * 
	 * @param sendException
	 */	
	public void setSendExceptionWhenHistoricalIncomplete(boolean sendException) {
		if (sendException) {
			fFlags |= kSendExceptWhenHistIncomplete;
		}
		else {
			fFlags &= ~kSendExceptWhenHistIncomplete;
		}
	}

	/**
	 * Checks whether an exception is sent when historical query results are incomplete.
	 * @return true if an exception will be sent for incomplete historical results
	 */	
	public boolean sendsExceptionWhenHistoricalIncomplete()
	{
		if ((kSendExceptWhenHistIncomplete & fFlags) != 0) {
			return true;
		}
		else {
			return false;
		}
	}


	public int getMaximumMetricMatches() {
		return fMaximumMetricMatches;
	}

	public boolean isSendFillerTimeslices() {
		if ((fFlags & kSendFillerTimeslices) != 0) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Sets the same kSendFillerTimeslices bit that isSendFillerTimeslices reads.
	 */
	public void setSendNullTimeslicesIfNoData(boolean sendFillerTimeslices) {
		if (sendFillerTimeslices) {
			fFlags |= kSendFillerTimeslices;
		}
		else {
			fFlags &= ~kSendFillerTimeslices;
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// The order must match the ObjectInput constructor.
		out.writeObject(fSpecifier);
		out.writeObject(fTimeRange);
		out.writeInt(fMaximumMetricMatches);
		out.writeObject(fCrossMetricAggregatedMetric);
		out.writeObject(fFilter);
		out.writeObject(fQueryFunction);
		out.writeByte(fFlags);
	}

	public MetricDataQuery cloneQuery()
	{
		// The constructor's defaults are overwritten below, so the clone keeps this query's flags
		// and limit. Referenced objects are shared, not copied.
		MetricDataQuery msdQuery = new MetricDataQuery(fSpecifier, fTimeRange);
		msdQuery.fMaximumMetricMatches = fMaximumMetricMatches;
		msdQuery.fCrossMetricAggregatedMetric = fCrossMetricAggregatedMetric;
		msdQuery.fFilter = fFilter;
		msdQuery.fTracing = fTracing;
		msdQuery.fQueryFunction = fQueryFunction;
		msdQuery.fFlags = fFlags;
		return msdQuery;
	}

	/**
	 * Set a metric/attribute that will be aggregated across the matched metrics.
	 * @param aggregatedAttribute
	 */
	public void setCrossMetricAggregationMetric(Metric aggregatedAttribute)
	{
		fCrossMetricAggregatedMetric = aggregatedAttribute;
	}

	public Metric getCrossMetricAggregratedMetric()
	{
		return fCrossMetricAggregatedMetric;
	}

	public boolean isCrossMetricAggregating()
	{
		if (fCrossMetricAggregatedMetric != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether holes are created in the returned timeslices.
	 * 
	 * @param createHoles
	 */
	public void setCreateTimesliceHoles(boolean createHoles) {	    
		if (createHoles){
            fFlags |= kCreateTimesliceHoles;
		}
		else {
		    fFlags &=~kCreateTimesliceHoles;
		}
	}


	public void setQueryFunction(IMetricQueryFunction function)
	{
		fQueryFunction = function;
	}
	public IMetricQueryFunction getQueryFunction()
	{
		return fQueryFunction;
	}

	public boolean getTimesliceHoles()
	{
		if ((fFlags & kCreateTimesliceHoles) != 0)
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
		return fFilter;
	}
	public void setFilter(TopNFilter filter)
	{
		fFilter = filter;
		// Any earlier limit is discarded, and setMaximumMetricMatches has no effect while a filter
		// is set.
		fMaximumMetricMatches = Integer.MAX_VALUE;
	}
	public void setTracing(boolean debug)
	{
		fTracing = debug;
	}
	public boolean isTracing()
	{
		return fTracing;
	}
    @Override
    public String toString()
    {
        String s = "";
        s += "specifier: " + fSpecifier;
        s += " timeRange: " + fTimeRange;
        // This needs a non-null time range with a frequency. The public constructors and
        // setTimeRange replace a null range with now-into-the-future.
        s += " frequency: " + fTimeRange.getFrequency().getPeriodInMilliseconds();
        s += " max: " + fMaximumMetricMatches;
        s += " aggall: " + ((fFlags & kTimeAggregateAllResults) != 0);
        s += " crossmetricrollup: " + fCrossMetricAggregatedMetric;
        s += " top n filter: " + fFilter;
        s += " flags: " + fFlags;
        return s;
    }

    /**
     * Get the frequency of the query's time range.
     * @return frequency of the time range
     */
    public Frequency getFrequency() {
    	// Same non-null time range requirement as toString.
    	return fTimeRange.getFrequency();
    }
}
