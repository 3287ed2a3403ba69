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

/**
 * JDBC result set backed by an array of <tt>MetricData</tt>, one row per metric data entry.
 */
public class MetricDataResultSet extends AJDBCResultSet {

    private static final long serialVersionUID = 4778557862286450189L;

    /**
     * Position in this array is the column index that getValue switches on, so reordering or
     * inserting entries must be mirrored in the switch cases.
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

    protected MetricData[] fMetricData;
    
    /**
     * For externalizable
     */
    public MetricDataResultSet() {
        super();
    }

    public MetricDataResultSet( MetricData[] metricData ){
        fMetricData = metricData;
    }

    /** Publicly visible.  Returns the columns of the resultset */
    @Override
    public ColumnMetadata[] getMetadata() {
        return fMetadata;
    }

    @Override
    public Object getValue( int row, int column ) {
        // The row is not checked before indexing, so an out-of-range row throws
        // ArrayIndexOutOfBoundsException here rather than failing the assertion below.
        final MetricData binding = fMetricData[row];
        Assertion.wilyAssert(column < fMetadata.length);

        switch (column){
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
                // Record_Type is always "?" for every row.
                return "?";
            case 7:   // period
                return new Integer( binding.getFrequency().getPeriodInSeconds());
            // Intended_End_Timestamp is the start timestamp plus the period.
            // Timestamp cells are a two-element array of millis and nanos, and nanos is always 0.
            case 8:
                return new Object[] {new Long(binding.getDataValue().getStartTimestampInMillis() + binding.getFrequency().getPeriodInSeconds() * 1000L), new Integer(0 /* nanos */)};
            case 9:
                return new Object[] {new Long(binding.getDataValue().getStartTimestampInMillis()), new Integer(0 /* nanos */)};
            case 10:
                return new Object[] {new Long(binding.getDataValue().getStopTimestampInMillis()), new Integer(0 /* nanos */)};
            case 11:  // count
                return new Integer((int)binding.getDataValue().getDataPointCount());
            case 12:  // type
                return new Integer(binding.getDataValue().getType());
            case 13:
                // Casting double to long drops the fraction, so 2.9 becomes 2 and -2.9 becomes -2.
                // NaN becomes 0. Min and Max below are cut the same way.
                return new Long((long)binding.getDataValue().getValueAsDouble(0));
            case 14:
                return new Long((long)binding.getDataValue().getMinAsDouble(0));
            case 15:
                return new Long((long)binding.getDataValue().getMaxAsDouble(0));
            case 16:
                return binding.getDataValue().getValueAsString();
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public int size() {
        return fMetricData.length;
    }

    @Override
    public void writeExternal( final ObjectOutput out ) throws IOException {
        // Only the row array is written. The column metadata is static and never travels.
        out.writeObject(fMetricData);
    }

    @Override
    public void readExternal( final ObjectInput in ) throws IOException, ClassNotFoundException {
        fMetricData = (MetricData[]) in.readObject();
    }

     /**
     * The function sort the result set based on the value of metric data.
     * (asc, sorts from smallest to largest value,
      *  and desc, from largest to smallest value ) 
     * @param ascending  true or false
     */
    public void sort(boolean ascending) {
        // Sorts fMetricData in place, so row indices seen by getValue change afterwards.
        Arrays.sort(fMetricData, new MetricDataComparator(ascending));
    }

    /**
     * Given the topN parameter, filter results so that you only get the top N results.
     * @param numPeriods, top N.
     */
    public void filterTopN(int numPeriods) {
        MetricData[] src = fMetricData;
        // Keeps the first N rows in the current order. For example, 10 rows with N=3 keeps rows 0
        // to 2, and N=20 keeps all 10. N=0 leaves no rows, and a negative N makes copyOfRange
        // throw IllegalArgumentException.
        fMetricData = Arrays.copyOfRange(src, 0, Math.min(numPeriods, src.length));
    }

    /**
     * Comparator for metric data
     */
    private class MetricDataComparator implements Comparator {
        private final boolean fAscending;

        public MetricDataComparator(boolean ascending) {
            fAscending = ascending;
        }

        /**
         * Compare two objects, sort metric data based on their data value.
         *
         * @param obj0
         * @param obj1
         * @return int, compare returns an integer less than zero if first is less than second,
         * zero if they are equal, and an integer greater than zero if first is greater than second.
         */
        @Override
        public int compare(Object obj0, Object obj1) {
            MetricData data0 = (MetricData) obj0;
            MetricData data1 = (MetricData) obj1;

            //sort the value based on data value
            int rtn = Double.compare(data0.getDataValue().getValueAsDouble(0),data1.getDataValue().getValueAsDouble(0));
            // Double.compare returns only -1, 0 or 1, so negating it cannot overflow. NaN compares
            // above every number, so it sorts last when ascending and first when descending.
            return fAscending ? rtn : -rtn;
        }
    }
} // class MetricDataResultSet
