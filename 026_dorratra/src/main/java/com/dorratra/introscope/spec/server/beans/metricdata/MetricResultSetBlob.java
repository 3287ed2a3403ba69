/*
 * Holds the compressed data runs for a set of metrics in one growable long buffer, with a byte
 * buffer of the same size used for serialization and one composite bit per metric id. Callers call
 * addMetricList before flagMetricAsComposite, because the flag words are only allocated there, and
 * addRunToMetric appends each run after the previous ones. writeExternal and the ObjectInput
 * constructor use the same field order: long count, timeslices, time, raw bytes, metric count,
 * then metrics.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is presented to the clients as the wrapper for a set of metric
 * names, data sets, and composite coding flags.
 */

public class MetricResultSetBlob implements IConstructorExternalizable, IMetricResultSet {

	/**
	 * Built by the private constructor with every count at zero, so writeExternal writes no bytes
	 * and never reads the null metric array.
	 */
	public static final MetricResultSetBlob EmptyMetricResultSetBlob = new MetricResultSetBlob ();

	// Collection data.
	private Metric[] m_metrics;
	private long[] m_composite;
	private int m_numMetrics;
	private int m_numLongsUsed;
	private long m_mostRecentTime;
	private int m_maxTimeslices;
	private int m_minTimeslices;
	private int m_runMarker;
	
	private byte[] m_blob;
	private long[] m_metricDataBlob;
	private static final int kAllocHunkSizeShift = 8;
	private static final int kAllocHunkSizeMask = (1<<kAllocHunkSizeShift)-1;
	

	private MetricResultSetBlob() {
		
	}
	
	public MetricResultSetBlob(int maxMetrics, long mostRecentTime, int numTimeslices) {
		this.m_maxTimeslices = numTimeslices;
		this.m_minTimeslices = numTimeslices;
		this.m_mostRecentTime = mostRecentTime;
		// Reserves four longs per metric up front; for example, 10 metrics gives 40 longs, or 320
		// bytes, rounded up to 512.
		this.ensureCapacity(maxMetrics<<2);
	}
    public MetricResultSetBlob ( ObjectInput in ) throws IOException, ClassNotFoundException {
		this.m_numLongsUsed = in.readInt();
		this.m_maxTimeslices = in.readInt();
		this.m_mostRecentTime = in.readLong();
		m_blob = new byte[this.m_numLongsUsed<<3];
		in.readFully(m_blob, 0, this.m_numLongsUsed<<3);
		m_metricDataBlob = toLongs(m_blob);
		this.m_numMetrics = in.readInt();
		if (this.m_numMetrics < 0) {
			throw new StreamCorruptedException("Invalid metric count: " + this.m_numMetrics);
		}
		List<Metric> metrics = new ArrayList<Metric>();
		for (int metricCtr = 0; metricCtr < this.m_numMetrics; metricCtr++) {
			metrics.add((Metric) in.readObject());
		}
		this.m_metrics = metrics.toArray(new Metric[metrics.size()]);
	}
	
	public void addMetricList(Metric[] metrics, int numMetrics) {
		this.m_metrics = metrics;
		this.m_numMetrics = numMetrics;
		// One bit per metric id, so a metric list must be set before any id is flagged.
		this.m_composite = new long[metrics.length + 64 - 0];
	}
	
	public void addRunToMetric(int id, long[] compressedBitRun) {
		this.ensureCapacity(compressedBitRun.length);
		//copy the value to our own array
		System.arraycopy(compressedBitRun, 0, this.m_metricDataBlob, this.m_numLongsUsed, compressedBitRun.length);
		this.m_numLongsUsed += compressedBitRun.length;
	}

	public void flagMetricAsComposite(int id) {
		// The word is id/64 and the bit is id&63; for example, id 70 sets bit 6 of word 1.
		this.m_composite[(id/64)] |= (1L << (id & 63));
	}
	
	private void ensureCapacity(int length) {
		if (this.m_metricDataBlob == null || this.m_numLongsUsed + length > this.m_metricDataBlob.length) {
			// we need to reallocate the primary buffer, rounded up to a whole allocation hunk.
			byte[] newBuffer = new byte[((this.m_numLongsUsed + length)<<3) + kAllocHunkSizeMask & ~kAllocHunkSizeMask];			
			if (this.m_numLongsUsed > 0)
				System.arraycopy(this.m_blob, 0, newBuffer, 0, this.m_numLongsUsed<<3);
			this.m_blob = newBuffer;
			long[] newLongs = toLongs(newBuffer);
			if (this.m_numLongsUsed > 0)
				System.arraycopy(this.m_metricDataBlob, 0, newLongs, 0, this.m_numLongsUsed);
			this.m_metricDataBlob = newLongs;
		}
	}

	private static long[] toLongs(byte[] bytes) {
		long[] longs = new long[bytes.length >> 3];
		// ByteBuffer defaults to big-endian, which matches the packing in writeExternal.
		ByteBuffer.wrap(bytes).asLongBuffer().get(longs);
		return longs;
	}
	

	public TimesliceRange range() {
		return null;
	}

	public int getNumberOfMetrics() {
		return this.m_numMetrics;
	}

	public Metric[] getMetricNames() {
		return this.m_metrics;
	}


	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.m_numLongsUsed);
		out.writeInt(this.m_maxTimeslices);
		out.writeLong(this.m_mostRecentTime);
		if (this.m_numLongsUsed > 0) {
			// Appended longs live only in the long array, so they are copied into the byte buffer
			// before it is written.
			ByteBuffer.wrap(this.m_blob).asLongBuffer().put(this.m_metricDataBlob, 0, this.m_numLongsUsed);
			out.write(this.m_blob, 0, this.m_numLongsUsed<<3);
		}
		out.writeInt(this.m_numMetrics);
		for (int metricCtr = 0; metricCtr < this.m_numMetrics; metricCtr++) {
			out.writeObject(this.m_metrics[metricCtr]);
		}
	}
}
