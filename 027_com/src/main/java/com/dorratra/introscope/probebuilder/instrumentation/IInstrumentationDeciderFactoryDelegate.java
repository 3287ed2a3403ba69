/*
 * Supplies the decider that InstrumentationDeciderFactory hands out whenever a delegate is
 * installed.
 */
package com.dorratra.introscope.probebuilder.instrumentation;

public interface IInstrumentationDeciderFactoryDelegate {

	public IInstrumentationDecider getDecider();
	
}
