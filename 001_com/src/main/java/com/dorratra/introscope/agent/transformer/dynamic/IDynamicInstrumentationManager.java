package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Single command: ask for an immediate directive check.
 */
public interface IDynamicInstrumentationManager {

	/**
	 * This comman instructs the manager to check immediately for a directive.
	 */
	public void checkDirectivesNow();
	
}
