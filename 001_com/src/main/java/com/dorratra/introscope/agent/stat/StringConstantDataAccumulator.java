/*
 * Holds one fixed string value for an agent metric in a StringConstantGatherer. The gatherer is
 * built at construction with the current master clock time. The getters read the string back from
 * the gatherer the base class keeps.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.StringConstantGatherer;
import com.dorratra.util.clock.MasterClock;

/**
 * Implement IStringConstantDataAccumulator
 */
final class StringConstantDataAccumulator extends AConstantDataAccumulator implements
		IStringConstantDataAccumulator {
       
	/**
	 * Class Constructor.
	 * @param attribute
         * @param theConstant
	 * @wily.methodinfo.tracer.disabled
	 */
	public StringConstantDataAccumulator(AgentMetric attribute, String theConstant) {
		// 21 is the string constant attribute type
		super(attribute, new StringConstantGatherer(21, MasterClock.currentTimeMillis(), theConstant));
	}
	
	/**
	 * The cast relies on the constructor having handed a StringConstantGatherer to the superclass.
	 */
	private StringConstantGatherer getStringConstantGatherer() {
		return (StringConstantGatherer) getGatherer();
	}
	
	@Override
        public Object IConstantDataAccumulator_getValue() {
                // The generic getter returns the same string as the typed getter, boxed as Object.
                return IStringConstantDataAccumulator_getStringValue();
        }
        
        @Override
        public String IStringConstantDataAccumulator_getStringValue() {
                return getStringConstantGatherer().getStringValue();
        }
	
}
