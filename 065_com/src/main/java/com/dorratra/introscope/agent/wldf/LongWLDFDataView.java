/*
 * Turns WLDF column values into a long fluctuating counter metric. The constructor creates the
 * accumulator under the full metric name, doUpdate converts each value and sets it, and doDestroy
 * removes the accumulator from the agent's factory.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reports a WLDF column as a long fluctuating counter.
 */
public final class LongWLDFDataView extends AWLDFDataView
{
	private ILongFluctuatingCounterDataAccumulator fAccumulator;
	private String fullMetricName;
	
	// constructor
	public LongWLDFDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName,
		String fullIntroscopeMetricName) throws
		BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException {
		super(agent, on, server, attributeName);
		// setup the data accumulator by calling stats
		fAccumulator = getAgent().IAgent_getDataAccumulatorFactory().
			createLongFluctuatingCounterDataAccumulator(fullIntroscopeMetricName);
		// keep a field pertinent for this view implementation
		fullMetricName = fullIntroscopeMetricName;
	}

	/**
	 * Numbers are narrowed with longValue, so 3.9 becomes 3. Strings must parse as a whole decimal
	 * long, so "42" sets 42, while "4.2" or "abc" leaves the counter at its previous value. Any
	 * other type, null included, is ignored without error.
	 */
	protected void doUpdate(Object currentValue) {
		boolean shouldUpdate = false;
		long longValue = 0L;
		
		if (currentValue instanceof Number) {
			Number numberValue = ((Number)currentValue);
			longValue = numberValue.longValue();
			shouldUpdate = true;
		}
		else if (currentValue instanceof String) {
			try {
				longValue = java.lang.Long.parseLong((String)currentValue);
				shouldUpdate = true;
			} catch (NumberFormatException nfe) {
				// ignore exception, leave shouldUpdate value alone
			}
		}
		
		if (shouldUpdate) {
			fAccumulator.ILongCounterDataAccumulator_setValue(longValue);
		}
	}
	
	protected IDataAccumulator getAccumulator() {
		return fAccumulator;
	}

	/**
	 * The finally block clears the field even if removal throws, and the null check makes a second
	 * destroy a no-op.
	 */
	protected void doDestroy() {
		try {
    		if(fAccumulator != null) {
    			getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(fAccumulator);
    		}
		} finally {
			fAccumulator = null;
		}
	}

	/**
	 * pollViews puts this name into its log messages when it drops the view.
	 */
	public String getFullMetricName() {
		return fullMetricName;
	}
}
