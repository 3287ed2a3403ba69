package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;

/**
 * Derived MetricCodec that uses pairs of64 bit stack collections.
 * This provides a set of members that allows for more rapid storage
 * and retrieval of data.  
 * Data Storage Unit is a 64 bit signed integer.  Integers are packed
 * an unpacked using an Elias-Delta Code.  This works well in the following areas:
 * 1. Long integer data that is mostly dense near zero. 
 * 2. Serialization of Signed and Unsigned data.
 * 3. Mixed Signed and Unsigned Data 
 * This class uses this coding algorithm as a method to efficiently code and decode
 * long integers.
 */
public final class MetricCoder extends EliasDeltaCoder {

	
	final int stackID;

	
	public MetricCoder(BitStackCollection dataStore) {
		this(dataStore, 0);
	}
	
	public MetricCoder(BitStackCollection dataStore, int metricStackID) {
		super(dataStore);
		this.m_cursor = this.m_dataStore.getCursor();
		this.stackID = metricStackID;
		this.m_dataStore.setCursorToStack(metricStackID, m_cursor); 
	}

	public final void setCursorPosition(long pos) {
		this.m_cursor[0] = pos;
	}
	
	public final void setCursorToTop() {
		this.m_dataStore.setCursorToStack(stackID, m_cursor);
	}
	
	public final void packCompositeCodingFlag(long flag) {
		this.m_dataStore.pushLong(1, flag, stackID);
	}
	
	public final void packMetricOffset(long metricOffset) {
		this.packPositive(metricOffset);
	}
	
	public final long unpackMetricOffset() {
		return this.unpackPositive();
	}
	
	public final long unpackCompositeCodingFlag() {
		return this.m_dataStore.readLong(1, m_cursor);
	}

}
