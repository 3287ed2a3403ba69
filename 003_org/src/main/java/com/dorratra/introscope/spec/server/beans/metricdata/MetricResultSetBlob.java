package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

/**
 * Resultset that keeps the compressed data runs of its metrics in a single blob.
 */
public class MetricResultSetBlob implements IConstructorExternalizable, IMetricResultSet {
    
    public static final MetricResultSetBlob EmptyMetricResultSetBlob = new MetricResultSetBlob();
    
    private Metric[] m_metrics;
    private long[] m_composite;
    private int m_numMetrics;
    
    private int m_numLongsUsed;
    private long m_mostRecentTime; // what the most recent timeslice ends on
    private int m_maxTimeslices; // number of consecutive timeslices recorded
    private int m_minTimeslices; // number of consecutive timeslices recorded
    private int m_runMarker;
    
    private byte [] m_blob;
    private long [] m_metricDataBlob;
    
    private static final int kAllocHunkSizeShift = 8;
    private static final int kAllocHunkSizeMask = (1<<kAllocHunkSizeShift)-1;
    
    private MetricResultSetBlob () {}
    
    /** 
     * Constructor
     * 
     * @param maxMetrics The maximum number of metrics in this resultset; warning, resultset may need to be re-inflated.
     * @param mostRecentTime The most recent timeslice end in this blob.
     * @param numTimeslices The number of timeslices, i.e. samples record in the blob.
     */
    public MetricResultSetBlob (int maxMetrics, long mostRecentTime, int numTimeslices) {
        m_maxTimeslices = numTimeslices;
        m_minTimeslices = numTimeslices;
        m_mostRecentTime = mostRecentTime;
        
        // start with room for four longs per metric
        ensureCapacity (maxMetrics << 2);
    }
    
    /**
     * External Constructor.
     * 
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public MetricResultSetBlob (ObjectInput in) throws IOException, ClassNotFoundException {
        m_numLongsUsed = in.readInt();
        m_maxTimeslices = in.readInt();
        m_mostRecentTime = in.readLong();
        m_blob = new byte [m_numLongsUsed<<3];
        in.readFully (m_blob, 0, m_numLongsUsed<<3);
        m_metricDataBlob = new long [m_numLongsUsed];
        ByteBuffer.wrap(m_blob).asLongBuffer().get(m_metricDataBlob);
        m_numMetrics = in.readInt();
        m_metrics = new Metric[m_numMetrics];
        for (int metricCtr=0; metricCtr < m_numMetrics; ++metricCtr) {
            m_metrics[metricCtr] = (Metric)in.readObject();
        }
    }
    
    public void addMetricList (Metric[] metrics, int numMetrics) {
        m_metrics = metrics;
        m_numMetrics = numMetrics;
        long [] foo = new long [(metrics.length+64-0)];
        m_composite = foo;
    }
    
    public void addRunToMetric (int id, long[] compressedBitRun) {
        // id is currently unused
        ensureCapacity (compressedBitRun.length);
        
        System.arraycopy (compressedBitRun, 0, m_metricDataBlob, m_numLongsUsed, compressedBitRun.length);
        m_numLongsUsed += compressedBitRun.length;
    }
    
    public void flagMetricAsComposite (int id) {
        m_composite [id / 64] |= (((long)1)<<(id & 63));
    }
    
    private void ensureCapacity (int length) {
        // for now, need to be able to hold everything.
        if (m_metricDataBlob == null || m_numLongsUsed + length > m_metricDataBlob.length) {
            // round the byte size up to a whole allocation hunk
            byte [] newBlob = new byte [(((m_numLongsUsed+length)<<3) + kAllocHunkSizeMask) & ~kAllocHunkSizeMask];
            if (m_numLongsUsed > 0) System.arraycopy (m_blob, 0, newBlob, 0, m_numLongsUsed<<3);
            m_blob = newBlob;
            long [] newData = new long [m_blob.length >> 3];
            if (m_numLongsUsed > 0) System.arraycopy (m_metricDataBlob, 0, newData, 0, m_numLongsUsed);
            m_metricDataBlob = newData;
        }
    }

    @Override
    public TimesliceRange range() {
        TimesliceRange r = null;
        // we really should do some TS math to figure out what the time range is
        // to request.
        return r;
    }

    @Override
    public int getNumberOfMetrics() {
        return m_numMetrics;
    }

    @Override
    public Metric[] getMetricNames() {
        return m_metrics;
    }

    @Override
    public void writeExternal (ObjectOutput out) throws IOException {
        out.writeInt (m_numLongsUsed);
        out.writeInt (m_maxTimeslices);
        out.writeLong (m_mostRecentTime);
        if (m_numLongsUsed > 0) {
            ByteBuffer.wrap(m_blob).asLongBuffer().put(m_metricDataBlob, 0, m_numLongsUsed);
            out.write (m_blob, 0, m_numLongsUsed<<3);
        }
        out.writeInt (m_numMetrics);
        for (int metricCtr=0; metricCtr < m_numMetrics; ++metricCtr) {
            out.writeObject (m_metrics[metricCtr]);
        }
    }
}
