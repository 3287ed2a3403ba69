/*
 * Metric OID definition that turns successive int readings into deltas and records each delta in
 * an int average recorder. The previous reading and a first-seen flag are kept per row in the
 * DataRecorderEntry.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntAverageDataRecorder;

import org.snmp4j.smi.Variable;

public class IntRateOIDDef extends MetricOIDDef
{
	public IntRateOIDDef( SNMPProcessor processor, String oid, String metricName )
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
		return "IntRate";
	}

	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		int newValue = var.toInt();
		int prevValue = dre.intValue;
		// The new reading is stored before the check, so the next call always has a previous value
		// to subtract.
		dre.intValue = newValue;
		// a rate can only be recorded once a previous value
		// has been seen, i.e. from the second query onwards
		if( dre.rateInitialized )
		{
			// Readings 100 then 130 record 30. The first reading records nothing. A drop, such as
			// 130 then 20, records -110.
			int value = newValue - prevValue;
			((IntAverageDataRecorder)dre.recorder).recordDataPoint( value );
		}
		dre.rateInitialized = true;
	}
}
