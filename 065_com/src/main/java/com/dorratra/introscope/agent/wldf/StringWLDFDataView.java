/*
 * Reports a WLDF column as a string metric that records one string per update. Arrays are joined
 * into a braced list and other values use toString; the accumulator is created under the full
 * metric name and removed on destroy.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class StringWLDFDataView extends AWLDFDataView
{
	private IStringEveryEventDataAccumulator fAccumulator;
	private String fullMetricName;

	// constructor
	public StringWLDFDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName,
		String fullIntroscopeMetricName) throws BadlyFormedNameException,
		ConflictingTypesException, AccumulatorAlreadyExistsException {
		super(agent, on, server, attributeName);
		// setup the data accumulator by calling stats
		fAccumulator = getAgent().IAgent_getDataAccumulatorFactory().
			createStringEveryEventDataAccumulator(fullIntroscopeMetricName);
		fullMetricName = fullIntroscopeMetricName;
	}

	protected void doUpdate(Object currentValue) {
		// call the data accumulator to set the latest value
		StringBuilder buf = new StringBuilder();
		Object[] array;
		int i;
		
		// Arrays render as {a, b}, and an empty array gives {}. The length check runs only after
		// the second and later elements are appended, so the result can exceed the limit by one
		// element plus the closing brace. A null element or a null currentValue throws
		// NullPointerException.
		if(currentValue instanceof Object[]) {
			array = (Object[])currentValue;
			buf.append('{');
			if (array.length != 0) {
    			buf.append(array[0].toString());
    		}
			for (i = 1; i < array.length; i ++) {
				buf.append(", ");
				buf.append(array[i].toString());
				// stop appending once the string gets too long
				if (buf.length() > 21845) {
					break;
				}
			}
			buf.append('}');
		}
		else {
			buf.append(currentValue.toString());
		}
		fAccumulator.IStringEveryEventDataAccumulator_addString(buf.toString());
	}
	
	protected IDataAccumulator getAccumulator() {
		return fAccumulator;
	}

	/**
	 * Same cleanup contract as LongWLDFDataView: the field is cleared even if removal throws, and
	 * repeat calls do nothing.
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

	public String getFullMetricName() {
		return fullMetricName;
	}
}
