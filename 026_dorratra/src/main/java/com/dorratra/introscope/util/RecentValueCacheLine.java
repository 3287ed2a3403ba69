/*
 * Holds one metric together with its data bindings, a trailing hole count and a connected flag,
 * all fixed at construction. The accessors return the stored objects directly, including the
 * bindings array itself. The value helpers read data values out of the bindings and return null
 * instead of throwing when an index is out of range or the array is empty.
 */
package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.wilyassert.Assertion;

import java.util.Vector;

/** 
 * @capabilities A RecentValueCacheLine instance holds a metric, its binding list, the trailing hole count, and if the metric is connected.
 *
 */


public class RecentValueCacheLine
{
	// **************************************************** fields ****************************************
	
	private final Metric			fFullAttribute;
	/**
	 * Only the reference is final; the array is shared with the constructor's caller and
	 * getFullBindingList, so changes to its elements show through.
	 */
	private final MetricData[]			fFullBindings;
	private final int						fConsecutiveTrailingHoles;
	private final boolean				fMetricIsConnected;
	
	// **************************************************** constructor methods ****************************************
	
	public RecentValueCacheLine
		(final Metric fullMetric,
		 final MetricData[] fullBindings,
		 final boolean metricIsConnected, 
		 final int consecutiveHoles)
	{
		// Only the bindings are checked; a null metric is accepted here but makes toString fail.
		Assertion.wilyAssert(fullBindings!=null);
		fFullAttribute = fullMetric;
		fFullBindings = fullBindings;
		fMetricIsConnected = metricIsConnected;
		fConsecutiveTrailingHoles = consecutiveHoles;
	}
	
	// **************************************************** new public methods ****************************************
	
	public Metric getESEFullMetric() {
		return fFullAttribute;
	}
	
	//**************************************************** 
	
	public MetricData[] getFullBindingList() {
		return fFullBindings;
	}
	
	//**************************************************** 
	
	public int getBindingCount() {
		return fFullBindings.length;
	}
	
	//**************************************************** 	
	
	public int getConsecutiveTrailingHoleCount() {
		return fConsecutiveTrailingHoles;		
	}
	
	//**************************************************** 
	
	public boolean getMetricIsConnected() {
		return fMetricIsConnected;
	}
	
	//**************************************************** 
	
	public IMetricDataValue getTimeslicedValueAtIndex(int index) {
		IMetricDataValue timeslicedValue = null;
		MetricData bindings[] = getFullBindingList();
		// Out-of-range indexes give null; for a length of 3, index 3 or -1 returns null.
		if(index >= 0 && index < bindings.length) {
			timeslicedValue = bindings[index].getDataValue();
		}
		
		return timeslicedValue;
	}

	//**************************************************** 
	
	public IMetricDataValue getLastTimeslicedValue() { 
		IMetricDataValue timeslicedValue = null;
		MetricData bindings[] = getFullBindingList();
		// An empty binding list gives null rather than an exception.
		if(bindings.length > 0) {
			timeslicedValue = bindings[bindings.length - 1].getDataValue();
		}
		
		return timeslicedValue;
	}
	
	//**************************************************** 

	public ATimeslicedValue[] getTimeslicedValues() {
		Vector holder = new Vector();
		MetricData bindings[] = getFullBindingList();

		for(MetricData element : bindings) {
			holder.add(element.getDataValue());
		}
		
		ATimeslicedValue[] result = new ATimeslicedValue[holder.size()];
		// copyInto stores into an ATimeslicedValue array, so each binding's data value must be an
		// ATimeslicedValue at run time or an ArrayStoreException is thrown.
		holder.copyInto(result);
		
		return result;
	}
	
	//******************************************	
	
	@Override
	public String toString()
	{
		// Calls getMetricUrl on the metric, so this needs a non-null metric.
		return new StringBuilder(this.getClass().getName()).append(":").
		append("\n\t metric = ").append(this.getESEFullMetric().getMetricUrl()).
		append("\n\t bindingCount = ").append(this.getBindingCount()).
		append("\n\t consecutiveTrailingHoleCount = ").append(this.getConsecutiveTrailingHoleCount()).
		append("\n\t isConnected ").append(this.getMetricIsConnected()).toString();
	}
	
}
