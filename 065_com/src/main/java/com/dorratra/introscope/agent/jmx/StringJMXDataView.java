/*
 * Renders each value passed to doUpdate as text and appends it to a string every-event accumulator
 * registered under the full Introscope metric name. The first update creates the accumulator
 * through the agent's accumulator factory, and doDestroy removes it. Each update also compares the
 * new text with the previous text and calls setSawSameValue or resetSawSameValue.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class StringJMXDataView extends AJMXDataView {
	private IStringEveryEventDataAccumulator fAccumulator;
	private String fFullIntroscopeMetricName;

	public StringJMXDataView(IAgent agent, ObjectName beanName, MBeanServer server, String attributeName,
			String fullIntroscopeMetricName) {
		super(agent, beanName, server, attributeName);
		fFullIntroscopeMetricName = fullIntroscopeMetricName;
	}

	protected void doUpdate(Object currentValue) throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException {
		StringBuilder buf = new StringBuilder();
		// Object arrays become a braced, comma-separated list: {"a","b"} gives {a, b} and an empty
		// array gives {}. Primitive arrays are not Object[], so they fall through to the plain
		// toString branch.
		if (currentValue instanceof Object[]) {
			Object[] array = ((Object[]) currentValue);
			buf.append('{');
			if (array.length != 0) {
				buf.append(array[0].toString());
			}
			// The length check runs only after an element is appended, so the first element is
			// never cut and the text can end past the limit before the closing brace. Later
			// elements are dropped without any marker.
			for (int i = 1; i < array.length; i++) {
				buf.append(", ");
				buf.append(array[i].toString());
				// stop appending elements once the text exceeds a third of 65535 characters
				if (buf.length() > 21845) {
					break;
				}
			}
			buf.append('}');
		} else {
			buf.append(currentValue.toString());
		}
		IStringEveryEventDataAccumulator accumulator = getTypedAccumulator();
		if (accumulator != null) {
			fLastValue = fCurrentValue;
	        fCurrentValue = buf.toString();
	        // On the first update fLastValue is still null, so fWasSame keeps its initial false
	        // and resetSawSameValue is called.
	        if (fCurrentValue != null && fLastValue != null) 
	        	fWasSame = (fCurrentValue.compareTo(fLastValue) == 0);
	        if (fWasSame) setSawSameValue(); else resetSawSameValue();
			accumulator.IStringEveryEventDataAccumulator_addString(buf.toString());
		}
	}

	public String debug_GetCurrentAndLastValues() {
        return null;
	}

    
	protected IDataAccumulator getAccumulator(boolean forceCreate) throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException {
		// With forceCreate false this returns null until an update has created the accumulator;
		// once created, the same accumulator serves every later update.
		if (forceCreate && fAccumulator == null) {
			fAccumulator = getAgent().IAgent_getDataAccumulatorFactory()
					.createStringEveryEventDataAccumulator(fFullIntroscopeMetricName);
		}
		return fAccumulator;
	}

	private IStringEveryEventDataAccumulator getTypedAccumulator() throws BadlyFormedNameException,
			ConflictingTypesException, AccumulatorAlreadyExistsException {
		return (IStringEveryEventDataAccumulator) this.getAccumulator(true);
	}

	protected void doDestroy() {
		try {
			if (fAccumulator != null) {
				getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(fAccumulator);
			}
		} finally {
			// The field is cleared in finally, so a failed removal still drops the reference, and
			// a later update creates a fresh accumulator.
			fAccumulator = null;
		}
	}

	public String getFullMetricName() {
		return fFullIntroscopeMetricName;
	}

	private String fLastValue = null;
	private String fCurrentValue = null;
	private boolean fWasSame = false;
}
