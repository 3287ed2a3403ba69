/*
 * Metric OID definition that reports each fetched SNMP value, converted with toInt, as the current
 * value of an int counter recorder.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntCounterDataRecorder;

import org.snmp4j.smi.Variable;

public class IntCounterOIDDef extends MetricOIDDef
{
	public IntCounterOIDDef( SNMPProcessor processor, String oid, String metricName )
	{
		super( processor, oid, metricName );
	}

	@Override
	protected DataRecorder getDataRecorder( String metricName ) throws IllegalMetricNameException
	{
    	DataRecorder dr = null;
    	// An IllegalMetricNameException from the factory passes to the caller, which skips the
    	// metric.
    	dr = DataRecorderFactory.createIntCounterDataRecorder( metricName );
    	return dr;
	}

	@Override
	public String getType()
	{
		return "IntCounter";
	}

	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		((IntCounterDataRecorder)dre.recorder).recordCurrentValue( var.toInt() );
	}
}
