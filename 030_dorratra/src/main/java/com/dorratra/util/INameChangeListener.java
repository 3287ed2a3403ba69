package com.dorratra.util;

/**
 * Told when a name it follows (such as the agent's negotiated name) changes.
 */
public interface INameChangeListener
{
	/**
	 * @param newName the name now in force
	 */
	public void INameChangeListener_nameChanged(String newName);
}
