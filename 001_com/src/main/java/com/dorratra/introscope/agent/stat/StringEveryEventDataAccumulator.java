/*
 * Passes each string event for an agent metric straight to a StringEveryEventGatherer created at
 * construction; nothing is buffered here.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.StringEveryEventGatherer;
import com.dorratra.util.clock.MasterClock;

/**
 * Implement IStringEveryEventDataAccumulator
 */
final class StringEveryEventDataAccumulator extends ADataAccumulator implements
		IStringEveryEventDataAccumulator {
	/**
	 * Class Constructor.
	 * @param attribute
	 * @wily.methodinfo.tracer.disabled
	 */
	public StringEveryEventDataAccumulator(AgentMetric attribute) {
		// The attribute is dereferenced here to get the gatherer's attribute type, so it must not
		// be null. The gatherer's start time comes from the master clock.
		super(attribute, new StringEveryEventGatherer(attribute.getAttributeType(),
			MasterClock.currentTimeMillis()));
	}
	
	private StringEveryEventGatherer getStringEveryEventGatherer() {
		return (StringEveryEventGatherer) getGatherer();
	}
	
	@Override
        public void IStringEveryEventDataAccumulator_addString(String value) {
                getStringEveryEventGatherer().addString(value);
        }
	
}
