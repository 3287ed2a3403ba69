/*
 * Caps how many JMX metrics the agent reports and publishes a clamp status metric of 0 or 1.
 * getInstance hands out one shared instance. Its limit is read from configuration when it is
 * built, and a hot property routes later changes to setClamp. isClampHit compares the inherited
 * metric counter with that limit, and printClampWarning logs at most once until setClamp re-arms
 * it.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.clamp.GenericClamp;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.concurrent.atomic.AtomicInteger;

public class JMXClamp extends GenericClamp {

	private Integer clampDefaultValue;
	private AtomicInteger jmxClamp;
	private volatile PositiveIntegerConfigurationProperty jmxClampProperty;
	private static JMXClamp instance;
	private boolean isClampHit;
	private final String clampStatusMetric = "Agent Stats|Sustainability|JMX Clamp:Clamp Status";
	private IIntegerFluctuatingCounterDataAccumulator clampAccumulator;

	private JMXClamp(IAgent agent) {
		super(agent);
		jmxClamp = new AtomicInteger();
		clampDefaultValue = new Integer(500);
		isClampHit = false;
		clampAccumulator = agent.IAgent_getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(
						clampStatusMetric);
		initializeClamp();
	}

	/**
	 * Sets the default value, if the property is found in the map, sets the
	 * value accordingly Signs up for hot property change
	 */
	protected void initializeClamp() {

		try {
			// parseInt throws NumberFormatException for null or non-numeric text, and either case
			// falls back to 500.
			jmxClamp.set(Integer.parseInt(agent.IAgent_getConfigurationManager()
					.getProperty("introscope.agent.jmx.clamp")));
		} catch (NumberFormatException e) {
			jmxClamp.set(clampDefaultValue);
		}

		jmxClampProperty = new PositiveIntegerConfigurationProperty(
				"introscope.agent.jmx.clamp", clampDefaultValue, "",
				agent.IAgent_getModuleFeedback(), module,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object value) {
				Integer temp = (Integer) value;
				JMXClamp.this.setClamp(temp);
			}

		};

		if (isClampValueValid(jmxClamp.get())) {
			jmxClamp.set(jmxClamp.get());
		} else {
			// For example, a configured 0 or -5 is logged and replaced by 500.
			log("JMX clamp is set to an invalid value of 0 or less, retaining default value of "
					+ clampDefaultValue.intValue(), 'd');
			jmxClamp.set(clampDefaultValue);
		}

		agent.IAgent_getConfigurationManager().add(jmxClampProperty, true);
	}

	/**
	 * Ensures new clamp value is not 0 or less Does not ensure that the new
	 * value is greater than the current value
	 */
	protected boolean isClampValueValid(int clamp) {
		if (clamp > 0)
			return true;
		else
			return false;
	}

	public boolean isClampHit() {
		// With a limit of 500, a counter of 500 is already a hit; status 0 is written only by
		// setClamp, never here.
		isClampHit = metricCounter.get() >= jmxClamp.get();

		if (isClampHit) {
			updateSustainabilityMetric();
		}

		return isClampHit;
	}

	private void setClamp(int newClampValue) {

		// Only raise the clamp; a lower new value is ignored
		if (newClampValue >= jmxClamp.get()) {
			jmxClamp.set(newClampValue);

			isClampHit = false;
			hasWarned = false;

			updateSustainabilityMetric();

			log("JMX clamp is set to a new value of " + newClampValue, 'd');
			log("JMX metrics are now unclamped", 'i');
		}
	}

	protected void printClampWarning() {
		printClampWarning("JMX metric clamp has been hit, no additional JMX metrics will be reported");
	}

	public void printClampWarning(String message) {
		if (!hasWarned) {
			log(message, 'w');
			hasWarned = true;
		}
	}

	public static JMXClamp getInstance(IAgent agent) {
		// The agent argument is used only on the first call; later calls return that same
		// instance.
		if (instance == null) {
			instance = new JMXClamp(agent);
		}
		return instance;
	}

	private void updateSustainabilityMetric() {
		if (isClampHit) {
			clampAccumulator
					.IIntegerCounterDataAccumulator_setValue(1);
		} else {
			clampAccumulator
					.IIntegerCounterDataAccumulator_setValue(0);
		}
	}

}
