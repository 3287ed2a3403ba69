/*
 * Tracks an attribute as an integer fluctuating counter, created under the full metric name at
 * construction. It sets the counter from numeric or numeric-text values and removes it from the
 * agent's factory on destroy.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class IntWLDFDataView extends AWLDFDataView {
	private   IIntegerFluctuatingCounterDataAccumulator fAccumulator;
  private   String                                    fullMetricName;
	
	public IntWLDFDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName, String fullIntroscopeMetricName) throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException {
		super(agent, on, server, attributeName);
		// Failures creating the accumulator, such as one already existing for this name, abort
		// construction.
		fAccumulator = getAgent().IAgent_getDataAccumulatorFactory().
		                              createIntegerFluctuatingCounterDataAccumulator(fullIntroscopeMetricName);
        fullMetricName = fullIntroscopeMetricName;
	}

	/**
	 * Numbers are narrowed with intValue, so 3.9 gives 3 and longs outside the int range wrap.
	 * Strings must parse as decimal integers, so "42" gives 42, while "4.2" or any other type
	 * leaves the counter at its previous value.
	 */
	protected void doUpdate(Object currentValue) {
		boolean shouldUpdate = false;
		
		int     intValue     = 0;
		
		if (currentValue instanceof Number) {
			Number numberValue = (Number)currentValue;			
			intValue     = numberValue.intValue();			
			shouldUpdate = true;
		} else {
			if (currentValue instanceof String) {
				try {
					intValue     = Integer.parseInt((String)currentValue);					
					shouldUpdate = true;						
				} catch (NumberFormatException nfe) {
					//ignore
				} 				
			}
		}
		
		if (shouldUpdate) {
			fAccumulator.IIntegerCounterDataAccumulator_setValue(intValue);
		} 
	}
	
	protected IDataAccumulator getAccumulator() {
		return fAccumulator;
	}
	
	/**
	 * The finally block clears the field even if removal throws, and a second call then skips
	 * removal.
	 */
	protected void doDestroy() {
		try {
			if (fAccumulator != null) {
			    getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(fAccumulator);
			}
		} finally {
			fAccumulator = null;
		}
	}

    @Override
    public String getFullMetricName() {
        return fullMetricName;
    }
}
