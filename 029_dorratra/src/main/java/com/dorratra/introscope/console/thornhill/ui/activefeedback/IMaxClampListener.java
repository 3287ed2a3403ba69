package com.dorratra.introscope.console.thornhill.ui.activefeedback;

/**
 * Controller component interface for listening to changes in max clamp 
 * for a given agent
 */
public interface IMaxClampListener {

	/**
	 * Update the status of the clamp
	 * 
	 * @param clampData
	 */
	public void updateStatus(ClampData clampData);

	/**
	 * Retrieve the name of the agent for which this maxClamp view needs
	 * to be updated for
	 * 
	 * @return agentName
	 */
	public String getAgentName();
}
