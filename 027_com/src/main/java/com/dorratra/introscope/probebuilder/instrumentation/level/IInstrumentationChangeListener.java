/*
 * Reports high, medium and low instrumentation levels, the valid level values, and a decision
 * threshold with a flag for its validity.
 */
package com.dorratra.introscope.probebuilder.instrumentation.level;

public interface IInstrumentationChangeListener {
	
	public int getHighInstrumentationLevel();
	
	public int getMediumInstrumentationLevel();

	public int getLowInstrumentationLevel();
	
	public String[] getInstrumentationLevelValidValues();
	
	public boolean isValidDecisionThresholdSet();
	
	public int getDecisionThreshold();
}
