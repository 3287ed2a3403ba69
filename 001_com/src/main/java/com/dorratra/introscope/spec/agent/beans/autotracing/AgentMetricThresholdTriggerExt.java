/*
 * Externalizable counterpart of AgentMetricThresholdTrigger, with the same key-plus-threshold pair
 * and the same key-only equality. Instead of default serialization, writeExternal writes it field
 * by field and readExternal rebuilds it. A dedicated constructor converts a trigger of the
 * Serializable kind. Deserialization first runs the public no-arg constructor, then readExternal
 * replaces the key and the threshold.
 */
package com.dorratra.introscope.spec.agent.beans.autotracing;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetric.AgentMetricKey;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AgentMetricThresholdTriggerExt implements IAutoTracingTriggerExt, Externalizable {
	private static final long serialVersionUID = 5481867891373658614L;
	/**
	 * Not final, because readExternal must assign a new key after construction.
	 */
	private AgentMetricKey fKey;
	private long fElapsedTimeThreshold;
	
	public AgentMetricThresholdTriggerExt (AgentMetric metric) {
		this(metric,0);
	}

	public AgentMetricThresholdTriggerExt (AgentMetric metric, long elapsedTimeThreshold) {
		fKey=new AgentMetricKey(metric.getAttributeURL(),metric.getAttributeType());
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	public AgentMetricThresholdTriggerExt(AgentMetricKey key, long elapsedTimeThreshold) {
		fKey=key;
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	public AgentMetricThresholdTriggerExt(String url, long elapsedTimeThreshold) {
		fKey=new AgentMetricKey(url,15);
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}

	public AgentMetricThresholdTriggerExt(AgentMetricThresholdTriggerExt orig) {
		fKey=orig.fKey;
		fElapsedTimeThreshold = orig.fElapsedTimeThreshold;
	}

	/**
	 * Takes the key reference and the threshold from the Serializable variant through its getters,
	 * so both triggers share one key object.
	 */
	public AgentMetricThresholdTriggerExt(AgentMetricThresholdTrigger orig) {
		fKey=orig.getMetricKey();
		fElapsedTimeThreshold = orig.getElapsedTimeThreshold();
	}

	/**
	 * Public no-arg constructor required by Externalizable. The key and threshold it sets are
	 * overwritten when readExternal runs.
	 */
	public AgentMetricThresholdTriggerExt() {
		this("",15L);
	}

	public long getElapsedTimeThreshold() {
		return fElapsedTimeThreshold;
	}
	
	public void setElapsedTimeThreshold(long elapsedTimeThreshold) {
		fElapsedTimeThreshold = elapsedTimeThreshold;
	}
	
	@Override
	public int hashCode() {
		return fKey.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AgentMetricThresholdTriggerExt other = (AgentMetricThresholdTriggerExt) obj;
		if (fKey == null) {
			if (other.fKey != null) 
				return false;
		} else if (!fKey.equals(other.fKey))
			return false;
		return true;
	}
	
	public AgentMetricKey getMetricKey () {
		return fKey;
	}

	@Override
	public String toString() {
		return new StringBuilder("AgentMetricThresholdTrigger [fMetric=").append(fKey).append(", fElapsedTimeThreshold=").append(
				fElapsedTimeThreshold).append("]").toString();
	}

	/**
	 * Writes the URL as an object, the type as an int, then the threshold as a long, and
	 * readExternal must read them in exactly this order. A non-null key is required.
	 */
	public void writeExternal (ObjectOutput oo) throws IOException {
		oo.writeObject(fKey.getAttributeURL());
		oo.writeInt(fKey.getAttributeType());
		oo.writeLong(fElapsedTimeThreshold);
	}

	public void readExternal (ObjectInput oi) throws IOException, ClassNotFoundException {
		String attributeUrl=(String)oi.readObject();
		int attributeType=oi.readInt();
		// Builds a new key from the two parts read, rather than reading a key object from the
		// stream.
		fKey=new AgentMetricKey(attributeUrl,attributeType);
		fElapsedTimeThreshold = oi.readLong();	
	}
	
}
