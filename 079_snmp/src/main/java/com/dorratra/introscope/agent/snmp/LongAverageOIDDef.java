/*
 * Metric OID definition that records each fetched SNMP value, converted with toLong, as a data
 * point in a long average recorder.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.LongAverageDataRecorder;

import org.snmp4j.smi.Variable;

public class LongAverageOIDDef extends MetricOIDDef
{
	public LongAverageOIDDef( SNMPProcessor processor, String oid, String metricName )
	{
		super( processor, oid, metricName );
	}

	@Override
	protected DataRecorder getDataRecorder( String metricName ) throws IllegalMetricNameException
	{
    	return DataRecorderFactory.createLongAverageDataRecorder( metricName );
	}

	@Override
	public String getType()
	{
		return "LongAverage";
	}

	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		((LongAverageDataRecorder)dre.recorder).recordDataPoint( var.toLong() );
	}

}
