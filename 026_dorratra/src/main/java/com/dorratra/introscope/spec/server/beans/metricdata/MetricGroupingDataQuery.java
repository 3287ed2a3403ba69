package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchNoneMetricSpecifier;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Query for metric data in a specific group.
 */
public class MetricGroupingDataQuery extends ALensableDataQuery {
	
	private final ESEMetricGroupingID fMetricGroupingID;
	
	/** 
	 * Constructor.
	 * @param metricGroupingID ID of metric grouping for which to query metric data
	 * @param timeRange time range for query
	 */    
	public MetricGroupingDataQuery(ESEMetricGroupingID metricGroupingID, HistoricalQueryRange timeRange) {
		super(new MatchNoneMetricSpecifier(), timeRange, null /* lens */);
		
		fMetricGroupingID = metricGroupingID;
	}
	
	/** 
	 * Constructor.
        * @param metricGroupingID ID of metric grouping for which to query metric data
        * @param timeRange time range for query
        * @param agentLens filter for dynamic metric selection at query resolution time
	 */    
	public MetricGroupingDataQuery(ESEMetricGroupingID metricGroupingID, HistoricalQueryRange timeRange, IAgentNameSpecifierIgnoringDomain agentLens) {
		super(new MatchNoneMetricSpecifier(), timeRange, agentLens);
		
		fMetricGroupingID = metricGroupingID;
	}
	
	/** 
	 * Constructor.
        * @param metricGroupingID ID of metric grouping for which to query metric data
        * @param agentLens filter for dynamic metric selection at query resolution time
	 */    
	public MetricGroupingDataQuery(ESEMetricGroupingID metricGroupingID, IAgentNameSpecifierIgnoringDomain agentLens) {
		super(new MatchNoneMetricSpecifier(), agentLens);
		
		fMetricGroupingID = metricGroupingID;
	}
	
	/**
	 * Constructs a query from data in an <code>ObjectInput</code> stream
	 * @param in
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public MetricGroupingDataQuery(ObjectInput in) throws ClassNotFoundException, IOException {
		super(in);
		
		fMetricGroupingID = (ESEMetricGroupingID) in.readObject();
	}

	/**
	 * @return id of metric grouping for which to match metrics
	 */
	public ESEMetricGroupingID getMetricGroupingID() {
		return fMetricGroupingID;
	}
	
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        
        out.writeObject(fMetricGroupingID);
    }
}
