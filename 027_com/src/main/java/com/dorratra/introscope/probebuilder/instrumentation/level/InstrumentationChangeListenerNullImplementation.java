/*
 * Fallback listener that reports the fixed value 5000 for every level and as the threshold, and
 * always says the threshold is valid.
 */
package com.dorratra.introscope.probebuilder.instrumentation.level;

public class InstrumentationChangeListenerNullImplementation implements
		IInstrumentationChangeListener {

	private final static int THRESHOLD = 5000;
	
	@Override
	public int getHighInstrumentationLevel() {
		
		return THRESHOLD;
	}

	@Override
	public int getMediumInstrumentationLevel() {
		
		return THRESHOLD;
	}

	@Override
	public int getLowInstrumentationLevel() {
		
		return THRESHOLD;
	}

	@Override
	public String[] getInstrumentationLevelValidValues() {
		// A fresh one-element array is built on each call, so changes a caller makes to it affect
		// no other caller.
		String[] arr={""};
		return arr;
	}

	@Override
	public boolean isValidDecisionThresholdSet() {
		
		return true;
	}

	@Override
	public int getDecisionThreshold() {
		return THRESHOLD;
	}

}
