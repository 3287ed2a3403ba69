/*
 * Pairs an agent metric with a frequency and a timesliced data value, and passes name, type, URL
 * and segment queries on to the agent metric. equals compares all three fields, while hashCode
 * mixes only the metric and the value. Serialization writes and reads the three objects in one
 * fixed order.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A pairing between an AgentMetric and a MetricDataValue.
 * 
 */
public
final
class		AgentMetricData
implements	Externalizable 
	{
	private static final long serialVersionUID = 875223861582088498L;

	private	AgentMetric			fAgentMetric;
	private Frequency			fFrequency;
	private ATimeslicedValue	fTimeslicedValue;
	
	
	public static final
	AgentMetricData[]	kZeroLengthESETimeslicedBindingArray = new AgentMetricData[0];

	/**
	 * Externalizable needs this no-argument constructor; the fields stay null until readExternal
	 * fills them.
	 */
	public AgentMetricData()
		{
		super();
		}
	
	public AgentMetricData(AgentMetric attribute, Frequency frequency, IMetricDataValue value)
		{
		super();
		
		fAgentMetric = attribute;
		fFrequency = frequency;
		// The cast throws ClassCastException unless the value is an ATimeslicedValue, so only such
		// values are ever stored.
		fTimeslicedValue = (ATimeslicedValue) value;
		}
	
	public AgentMetricData(AgentMetricData toClone)
		{
		// Passes on the source's own three references rather than copies of them.
		this(toClone.fAgentMetric, toClone.fFrequency, toClone.fTimeslicedValue);
		}

	public AgentMetric getAgentMetric()
		{
		return fAgentMetric;
		}
	
	public AgentMetricPrefix getAgentMetricPrefix()
		{
		return getAgentMetric().getAgentMetricPrefix();
		}
	
	public Frequency getFrequency()
		{
		return fFrequency;
		}
	
	public IMetricDataValue getDataValue()
		{
		return fTimeslicedValue;
		}
	
	public ATimeslicedValue getTimeslicedValue()
		{
		return fTimeslicedValue;
		}
	
	public String getBindingURL()
		{
		return fAgentMetric.getAttributeURL();
		}
	
	public String getAttributeName()
		{
		return fAgentMetric.getAttributeName();
		}
	
	public int getAttributeType()
		{
		return fAgentMetric.getAttributeType();
		}
	
	public String getSegment(int segmentIndex)
		{
		return fAgentMetric.getSegment(segmentIndex);
		}
	
	public int hashCode()
		{
		// Frequency is left out of the hash; objects that are equal still hash alike, because they
		// share both the metric and the value.
		return fAgentMetric.hashCode() ^ fTimeslicedValue.hashCode();
		}
	public boolean equals(Object obj)
		{
		if (obj instanceof AgentMetricData)
			{
			AgentMetricData castTarget = (AgentMetricData) obj;
			if (fAgentMetric.equals(castTarget.fAgentMetric)
				&& fFrequency.equals(castTarget.fFrequency)
				&& fTimeslicedValue.equals(castTarget.fTimeslicedValue))
				return true;
			}
		return false;
		}
	
	public String toString()
		{
		return getAgentMetric().toString() + "  " + getDataValue().toString();
		}
	
	

	///////////////////////////////////////////////////////////////////////////
	//Externalizable Implementation
	
	public final  void writeExternal(ObjectOutput out) throws IOException
		{
		// This order must match readExternal: metric, then frequency, then value.
		out.writeObject(fAgentMetric);
		out.writeObject(fFrequency);
		out.writeObject(fTimeslicedValue);
		} 
	
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		fAgentMetric		= (AgentMetric) in.readObject();
		fFrequency			= (Frequency) in.readObject();
		fTimeslicedValue	= (ATimeslicedValue) in.readObject();
		}
	}
