/*
 * Hands out instrumentation deciders: setDelegate installs a delegate, and each getDecider call
 * asks that delegate for a decider; with no delegate set, a fallback rejects every method.
 */
package com.dorratra.introscope.probebuilder.instrumentation;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;

public class InstrumentationDeciderFactory {

	/**
	 * Volatile, so a delegate set on one thread is seen by other threads calling getDecider.
	 */
	public static volatile IInstrumentationDeciderFactoryDelegate sDelegate;
	
	public static IInstrumentationDecider getDecider() {
		if (sDelegate != null) {
			return sDelegate.getDecider();
		}

		// A new fallback instance is built on each call.
		return new InstrumentationDeciderNullImplementation();
	}
	
	public static void setDelegate(IInstrumentationDeciderFactoryDelegate delegate) {
		sDelegate = delegate;
	}
	
	public static class InstrumentationDeciderNullImplementation implements IInstrumentationDecider {

		@Override
		public boolean passesInstrumentationCriterion(DGCode code) {
			return false;
		}

		@Override
		public int getMethodScore(DGCode code) {
			return invalidScore;
		}		
	}
	
	
}
