package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

/**
 * This is a JMXDataView that handles CompositeData<br>
 * It parses the CompositeData structure data and creates as many metrics as necessary.<br>
 * <br>
 * CompositeData structure is like a key/value data.<br>
 * => key = String<br>
 * => value = only Long and Integer values are reported<br>
 * We create one accumulator per Long or Integer item, named
 * "&lt;full metric name&gt; (&lt;item name&gt;)".<br>
 * For example, lets assume we have a CompositeData containing the following data:<br>
 * {{key:"one" value:1}, {key:"two" value:2}}<br>
 * <br>
 * We would create 2 metrics, "&lt;full metric name&gt; (one)" and "&lt;full metric name&gt; (two)".<br>
 * 
 */
public class CompositeDataJMXDataView extends AJMXDataView {

	/**
	 * Cached only through getAccumulator(true); the per-item accumulators live in fAccumulatorMap.
	 */
	private IDataAccumulator fAccumulator;
	private String fFullIntroscopeMetricName;
	private Hashtable fAccumulatorMap;

	/**
	 * Constructor, creates the CompositeDataJMXDataView<br>
	 * 
	 * @param agent
	 * @param on The mbean name
	 * @param server the MBeanServer
	 * @param attributeName
	 * @param fullIntroscopeMetricName the complete metric's name, (as defined in the property file)
	 */
	public CompositeDataJMXDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName,
			String fullIntroscopeMetricName) {
		super(agent, on, server, attributeName);
		fFullIntroscopeMetricName = fullIntroscopeMetricName;
		fAccumulatorMap = new Hashtable();
	}

	protected void doUpdate(Object currentValue) throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException {
		// Values that are not CompositeData are ignored, and within them only Long and Integer
		// items produce metrics.
		if (currentValue instanceof CompositeData) {

			CompositeData cd = (CompositeData) currentValue;
			CompositeType ct = cd.getCompositeType();
			Iterator itemNames = ct.keySet().iterator();
			String itemName = "";

			if (itemNames != null) {
				while (itemNames.hasNext()) {
					itemName = (String) itemNames.next();
					Object value = cd.get(itemName);

					// CASE OF LONG, creating a Long accumulator
					if (ct.getType(itemName).getClassName().equals("java.lang.Long")) {
						// The map key joins metric name and item name with no separator. The
						// accumulator's own name uses " (item)" instead.
						if (!fAccumulatorMap.containsKey(fFullIntroscopeMetricName + itemName)) {
							ILongFluctuatingCounterDataAccumulator accumulator = (ILongFluctuatingCounterDataAccumulator) getTypedAccumulator(
									true, itemName);
							// If the factory returns null, nothing is stored, so creation is tried
							// again on the next update.
							if (accumulator != null) {
								fAccumulatorMap.put(fFullIntroscopeMetricName + itemName, accumulator);
								accumulator.ILongCounterDataAccumulator_setValue(((Long) value).longValue());
							}
						} else {
							ILongFluctuatingCounterDataAccumulator accumulator = (ILongFluctuatingCounterDataAccumulator) fAccumulatorMap
									.get(fFullIntroscopeMetricName + itemName);
							if (accumulator != null) {
								accumulator.ILongCounterDataAccumulator_setValue(((Long) value).longValue());
							}
						}
					}

					// CASE OF INTEGER, Creating an Integer accumulator
					else if (ct.getType(itemName).getClassName().equals("java.lang.Integer")) {
						if (!fAccumulatorMap.containsKey(fFullIntroscopeMetricName + itemName)) {
							IIntegerFluctuatingCounterDataAccumulator accumulator = (IIntegerFluctuatingCounterDataAccumulator) getTypedAccumulator(
									false, itemName);
							if (accumulator != null) {
								fAccumulatorMap.put(fFullIntroscopeMetricName + itemName, accumulator);
								accumulator.IIntegerCounterDataAccumulator_setValue(((Integer) value).intValue());
							}
						} else {
							IIntegerFluctuatingCounterDataAccumulator accumulator = (IIntegerFluctuatingCounterDataAccumulator) fAccumulatorMap
									.get(fFullIntroscopeMetricName + itemName);
							if (accumulator != null) {
								accumulator.IIntegerCounterDataAccumulator_setValue(((Integer) value).intValue());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The map is looked up only when forced and nothing is cached yet. The base poll passes false,
	 * so this returns only what is already cached.
	 */
	protected IDataAccumulator getAccumulator(boolean forceCreate) throws BadlyFormedNameException,
			ConflictingTypesException, AccumulatorAlreadyExistsException {
		if (forceCreate && fAccumulator == null) {
			fAccumulator = (IDataAccumulator) fAccumulatorMap.get(fFullIntroscopeMetricName);
		}
		return fAccumulator;
	}

	/**
	 * Accumulator names have the form "<full metric name> (<item name>)". For example, metric "X"
	 * and item "used" give "X (used)".
	 */
	private IDataAccumulator getTypedAccumulator(boolean isLongAccumulator, String itemName)
			throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException {
		if (isLongAccumulator) {
			return getAgent().IAgent_getDataAccumulatorFactory()
					.createLongFluctuatingCounterDataAccumulator(
							fFullIntroscopeMetricName + " (" + itemName + ")");
		} else {
			return getAgent().IAgent_getDataAccumulatorFactory().createIntegerFluctuatingCounterDataAccumulator(
					fFullIntroscopeMetricName + " (" + itemName + ")");
		}
	}

	protected void doDestroy() {
		if (fAccumulator != null) {
			getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(fAccumulator);
			fAccumulator = null;
		}

		// now make sure any residual accumulators are removed
		IDataAccumulator accumulator = null;
		// Every per-item accumulator is removed from the factory, then the map is cleared, so the
		// next update creates them afresh.
		for (Iterator accumulators = fAccumulatorMap.values().iterator(); accumulators.hasNext();) {
			accumulator = (IDataAccumulator) accumulators.next();
			if (accumulator != null) {
				getAgent().IAgent_getDataAccumulatorFactory().removeDataAccumulator(accumulator);
			}
		}
		fAccumulatorMap.clear();
	}

	public String getFullMetricName() {
		return fFullIntroscopeMetricName;
	}
}
