package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports the pool's idle count. A null pool or a failed lookup records 0, via the base class.
 */
public final class TomcatDBCPMonitor_Idle
		extends TomcatDBCPMonitor_Base {

	public TomcatDBCPMonitor_Idle(IAgent agent, AttributeListing attribs, ProbeIdentification base, Object tracedClass) {
		super(agent, attribs, base, tracedClass);
	}

	protected void internalSetValue(IIntegerFluctuatingCounterDataAccumulator accu, Object invocationObject) {
		// The value is written on every traced call, replacing the previous reading.
		accu.IIntegerCounterDataAccumulator_setValue(getNumIdleFromPool(invocationObject));
	}

}
