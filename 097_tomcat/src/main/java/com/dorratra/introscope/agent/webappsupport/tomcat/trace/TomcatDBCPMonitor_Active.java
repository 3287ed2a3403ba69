/*
 * Records the number of active objects in the pool that is the traced call's invocation object.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public final class TomcatDBCPMonitor_Active
		extends TomcatDBCPMonitor_Base {

	public TomcatDBCPMonitor_Active(IAgent agent, AttributeListing attribs, ProbeIdentification base,
			Object tracedClass) {
		super(agent, attribs, base, tracedClass);
	}

	/**
	 * Reads the count through the base class's reflective getNumActive call, which gives 0 for a
	 * null pool or a failed call.
	 */
	protected void internalSetValue(IIntegerFluctuatingCounterDataAccumulator accu, Object invocationObject) {
		accu.IIntegerCounterDataAccumulator_setValue(getNumActiveFromPool(invocationObject));
	}
}
