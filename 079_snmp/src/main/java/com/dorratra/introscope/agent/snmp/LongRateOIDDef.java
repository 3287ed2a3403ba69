/*
 * Metric OID definition that turns successive long readings into deltas and records each delta in
 * a long average recorder. The previous reading and a first-seen flag are kept per row in the
 * DataRecorderEntry.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.LongAverageDataRecorder;

import org.snmp4j.smi.Variable;

public class LongRateOIDDef extends MetricOIDDef
{
	public LongRateOIDDef( SNMPProcessor processor, String oid, String metricName )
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
		return "LongRate";
	}

	@Override
	public void processVariable( DataRecorderEntry dre, Variable var )
	{
		long newValue = var.toLong();
		long prevValue = dre.longValue;
		// The new reading is stored before the check, so the next call always has a previous value
		// to subtract.
		dre.longValue = newValue;
		// a rate can only be recorded once a previous value
		// has been seen, i.e. from the second query onwards
		if( dre.rateInitialized )
		{
			// Readings 5000 then 5600 record 600. The first reading records nothing. A drop
			// between readings records a negative value.
			long value = newValue - prevValue;
			((LongAverageDataRecorder)dre.recorder).recordDataPoint( value );
		}
		dre.rateInitialized = true;
	}

}
