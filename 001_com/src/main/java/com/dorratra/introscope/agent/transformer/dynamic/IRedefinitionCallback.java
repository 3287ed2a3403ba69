package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Told when a redefinition of many classes has ended.
 */
public interface IRedefinitionCallback
{
	/**
	 * @param success whether the redefinition succeeded
	 */
	public void executeOnComplete(boolean success);
}
