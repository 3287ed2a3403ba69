package com.dorratra.introscope.probebuilder.instrumentation;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;

public interface IInstrumentationDecider {
	
	/**
	 * Score for code that cannot be scored; the null decider in the factory always returns it.
	 */
	public static final int invalidScore = -10;
	
	/**
	 * @return true if and only if this DG Code meets the criterion for being instrumented.
	 */
	public boolean passesInstrumentationCriterion(DGCode code);
	
	/**
	 * @return representation of the use scenario for this code.
	 */
	public int getMethodScore(DGCode code);
	
}
