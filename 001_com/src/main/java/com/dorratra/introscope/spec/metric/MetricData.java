package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Value class for a metric, together with any data associated.
 */
public final class MetricData implements IConstructorExternalizable
{
	private static final long serialVersionUID = 8527879290877941492L;
	
	/**
	 * A zero-length array has no elements that could change, so one instance serves every caller.
	 */
	public static final MetricData[] kEmptyArray = new MetricData[0];
	
	/** Metric name */
	private final Metric fMetric;
	/** internal data reference for the metric */
	private final com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue fMetricData;
	/**  frequency of the data */
	private Frequency fFrequency;



	/**
	 * Constructor for use with externalization.
	 * @param pObjectInput <code> ObjectInput </code> binding to read the data from 
	 * @throws ClassNotFoundException
	 * @throws IOException 
	 */
	public MetricData(ObjectInput pObjectInput) throws ClassNotFoundException, IOException
	{
		// The read order, metric then frequency then data, must stay the same as the write order
		// in writeExternal.
		this.fMetric = (Metric) pObjectInput.readObject();
		this.fFrequency = (com.dorratra.introscope.spec.metric.Frequency) pObjectInput.readObject();
		this.fMetricData = (com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue) pObjectInput.readObject();
	}

	/**
	 * Basic constructor.
	 * @param pMetricName  <code>com.dorratra.introscope.spec.metric.Metric</code> of the data to create
	 * @param pDefaultFrequencyToUse <code>com.dorratra.introscope.spec.metric.Frequency</code> of the data to create
	 * @param pValueToBind metric data
	 */
	public MetricData(Metric pMetricName, Frequency pDefaultFrequencyToUse, IMetricDataValue pValueToBind)
	{
		this.fMetric = pMetricName;
		this.fFrequency = pDefaultFrequencyToUse;
		this.fMetricData = pValueToBind;
	}

	/**
	 * @return <code> AgentName </code> of this metric.
	 */
	public AgentName getAgentName()
	{
		return this.fMetric.getAgentName();
	}
    
    /**
     * @return <code> AgentMetric </code> of this metric.
     */
    public AgentMetric getAgentMetric()
    {
        return this.fMetric.getAgentMetric();
    }

	/**
	 * @return recorded frequency for this metric data
	 */
	public Frequency getFrequency()
	{
		return this.fFrequency;
	}

	/**
	 * Frequency is the only field that can change after construction; hashCode ignores it, so
	 * changing it never changes the hash.
	 */
	public void setFrequency(Frequency freq)
	{
		this.fFrequency = freq;
	}
	
	/**
	 * @return generic metric data for this set
	 */
	public IMetricDataValue getDataValue()
	{
	    return this.fMetricData;
	}

	/**
	 * @return Metric data for this set, cast to ATimeslicedValue Warning, this currently assumes that the data set is a ATimeslicedValue
	 */
	public ATimeslicedValue getTimeslicedValue()
	{
		// Throws ClassCastException when the bound value is another IMetricDataValue
		// implementation.
		return (com.dorratra.introscope.stat.timeslice.ATimeslicedValue) this.fMetricData;
	}
	
	public com.dorratra.introscope.spec.metric.Metric getMetric()
	{
		return this.fMetric;
	}

	/**
	 * @return Metric name in a scope/full path format.
	 */
	public String getFullBindingURL()
	{
		
		return this.fMetric.getMetricUrl();
	}

	public String toString()
	{
		return getFullBindingURL();
	}

	public int hashCode()
	{
		// Frequency is left out here but compared in equals; that stays consistent because equal
		// objects already share metric and data. A null data value throws NullPointerException.
		return fMetric.hashCode() ^ fMetricData.hashCode();
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof MetricData))
			return false;
		MetricData castTarget = (MetricData) o;
		// All three fields use equals, so a null frequency on this side throws
		// NullPointerException.
		if (this.fMetric.equals(castTarget.fMetric) && this.fMetricData.equals(castTarget.fMetricData) && this.fFrequency.equals(castTarget.fFrequency))
		{
			return true;
		}
		return false;
	}

	/**
	 * Marshals the object to an external source
	 * @param pOutputStream <code>ObjectOutput</code> to write the data to
	 * @throws IOException
	 */
	public final void writeExternal(java.io.ObjectOutput pOutputStream) throws IOException
	{
		pOutputStream.writeObject(this.fMetric);
		pOutputStream.writeObject(this.fFrequency);
	 	pOutputStream.writeObject(this.fMetricData);
	}
	
}
