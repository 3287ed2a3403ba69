package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Every notifyDirectivesLoaded call is followed by notifyRedefinitionComplete, so work started in
 * the first can be finished in the second.
 */
public interface IDirectiveLoadListener {
	/**
	 * This directives provided here have been received from the EM especially
	 * for the purpose of re-loading a certain set back into the system.
	 * 
	 * @param anObject - the directives
	 */
	public void notifyDirectivesLoaded(Object anObject);
	
	/**
	 * After any call to notifyDirectivesLoaded, this method will always be called.
	 */
	public void notifyRedefinitionComplete();
}
