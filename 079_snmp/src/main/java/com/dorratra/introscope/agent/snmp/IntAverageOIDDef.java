/*
 * Metric OID definition that records each fetched SNMP value, converted with toInt, as a data
 * point in an int average recorder.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntAverageDataRecorder;

import org.snmp4j.smi.Variable;

public class IntAverageOIDDef extends MetricOIDDef
{
	public IntAverageOIDDef( SNMPProcessor processor, String oid, String metricName )
	{
		super( processor, oid, metricName );
	}

	@Override
	protected DataRecorder getDataRecorder( String metricName ) throws IllegalMetricNameException
	{
    	return DataRecorderFactory.createIntAverageDataRecorder( metricName );
	}

	@Override
	public String getType()
	{
		return "IntAverage";
	}

	/**
	 * The cast depends on dre.recorder having been created by getDataRecorder in this class.
	 */
	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		((IntAverageDataRecorder)dre.recorder).recordDataPoint( var.toInt() );
	}

}
