/*
 * Metric OID definition that reports each fetched SNMP value, converted with toLong, as the
 * current value of a long counter recorder.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.LongCounterDataRecorder;

import org.snmp4j.smi.Variable;

public class LongCounterOIDDef extends MetricOIDDef
{
	public LongCounterOIDDef( SNMPProcessor processor, String oid, String metricName )
	{
		super( processor, oid, metricName );
	}

	@Override
	protected DataRecorder getDataRecorder( String metricName ) throws IllegalMetricNameException
	{
    	return DataRecorderFactory.createLongCounterDataRecorder( metricName );
	}

	@Override
	public String getType()
	{
		return "LongCounter";
	}

	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		((LongCounterDataRecorder)dre.recorder).recordCurrentValue( var.toLong() );
	}

}
