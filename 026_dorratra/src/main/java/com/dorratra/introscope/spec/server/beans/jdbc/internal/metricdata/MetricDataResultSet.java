/*
 * Presents an array of MetricData records as a table with 17 fixed columns. getValue builds each
 * cell from the record at that row, reading agent identity, metric path, frequency and data value.
 * The array comes from the constructor or readExternal. sort and filterTopN then reorder or
 * shorten it in place, so sorting before trimming keeps the first N rows by value.
 */
package com.dorratra.introscope.spec.server.beans.jdbc.internal.metricdata;

import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;

public class MetricDataResultSet
	extends
		AJDBCResultSet
{

	private static final long serialVersionUID = 4778557862286450189L;

	/**
	 * Column order here must match the case numbers in getValue; inserting a column shifts every
	 * later case.
	 */
	private static final ColumnMetadata[] fMetadata = {
		new ColumnMetadata("Domain", 2, 256),
		new ColumnMetadata("Host", 2, 256),
		new ColumnMetadata("Process", 2, 256),
		new ColumnMetadata("AgentName", 2, 256),
		new ColumnMetadata("Resource", 2, 256),
		new ColumnMetadata("MetricName", 2, 256),
		new ColumnMetadata("Record_Type", 2, 256),
		new ColumnMetadata("Period", 0, -1),
		new ColumnMetadata("Intended_End_Timestamp", 3, -1),
		new ColumnMetadata("Actual_Start_Timestamp", 3, -1),
		new ColumnMetadata("Actual_End_Timestamp", 3, -1),
		new ColumnMetadata("Count", 0, -1),
		new ColumnMetadata("Type", 0, -1),
		new ColumnMetadata("Value", 1, -1),
		new ColumnMetadata("Min", 1, -1),
		new ColumnMetadata("Max", 1, -1),
		new ColumnMetadata("String_Value", 2, 256),
	};
	
	/**
	 * Protected so a subclass can fill it; it is null after the no-argument constructor until
	 * readExternal runs.
	 */
	protected MetricData[] fMetricData;
	
	public MetricDataResultSet()
	{/*bean user*/}
	
	public MetricDataResultSet(MetricData[] metricData)
	{
		fMetricData = metricData;
	}

	public ColumnMetadata[] getMetadata()
	{
		return fMetadata;
	}

	public Object getValue(int row, int column)
	{
		// A row outside the array throws ArrayIndexOutOfBoundsException here, before the column is
		// checked.
		MetricData binding = fMetricData[row];
		Assertion.wilyAssert(column < fMetadata.length);
		switch(column)
		{
			case 0:
				return binding.getAgentName().getDomain();
			case 1:
				return binding.getAgentName().getHost();
			case 2:
				return binding.getAgentName().getProcess();
			case 3:
				return binding.getAgentName().getAgentName();
			case 4:
				return binding.getAgentMetric().getAgentMetricPrefix().getPathURL();
			case 5:
				return binding.getAgentMetric().getAttributeName();
			case 6:
				return "?";
			case 7:
				return new Integer(binding.getFrequency().getPeriodInSeconds());
			case 8:
				// Intended end is start plus one period, and the 1000L keeps the product in long
				// arithmetic: start 60000 with a 15 second period gives 75000. Each timestamp is
				// returned as a two-element array of the milliseconds as a Long and an Integer 0.
				return new Object[]{new Long(binding.getDataValue().getStartTimestampInMillis() + binding.getFrequency().getPeriodInSeconds() * 1000L), new Integer(0)};
			case 9:
				return new Object[]{new Long(binding.getDataValue().getStartTimestampInMillis()), new Integer(0)};			
			case 10:
				return new Object[]{new Long(binding.getDataValue().getStopTimestampInMillis()), new Integer(0)};
			case 11:
				return new Integer((int) binding.getDataValue().getDataPointCount()); // FIXME (int) cast
			case 12:
				return new Integer(binding.getDataValue().getType());
			case 13:
				// Value, Min and Max are read as doubles, with 0.0 as the default, and then
				// truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
				return new Long((long) binding.getDataValue().getValueAsDouble(0.0));
			case 14:
				return new Long((long) binding.getDataValue().getMinAsDouble(0.0));
			case 15:
				return new Long((long) binding.getDataValue().getMaxAsDouble(0.0));
			case 16:
				return binding.getDataValue().getValueAsString();
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	public int size()
	{
		return fMetricData.length;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fMetricData);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fMetricData = (MetricData[]) in.readObject();
	}
	
	public void sort(boolean ascending) {
		// Orders by value read as a double, ascending when true; equal values keep their relative
		// order because Arrays.sort on objects is stable.
		Arrays.sort(fMetricData, new MetricDataComparator(ascending));
	}

	public void filterTopN(int matches) {
		//already sorted if it is a top_n query, so just trim it to size
		MetricData[] newMetricData =
			Arrays.copyOfRange(fMetricData, 0, Math.min(matches, fMetricData.length));
		fMetricData = newMetricData;
	}

	private class MetricDataComparator implements Comparator {
		
		private final boolean fAscending;
		
		public MetricDataComparator(boolean ascending) {
			fAscending = ascending;
	
		}

		public int compare(Object arg0, Object arg1) {
			MetricData data0 = (MetricData)arg0;
			MetricData data1 = (MetricData)arg1;
			
			// compares the numeric values; non-numeric data falls back to 0.0
			int rtn = Double.compare(data0.getDataValue().getValueAsDouble(0.0), data1.getDataValue().getValueAsDouble(0.0));
			
			return fAscending ? rtn : -rtn;
		}

	}
}
