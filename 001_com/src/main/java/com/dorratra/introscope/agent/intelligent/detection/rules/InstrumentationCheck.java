/*
 * Declares one yes-or-no check for a method, given class and method names.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

public interface InstrumentationCheck {
	public boolean isInstrumented(String className, String methodName);
}
