/*
 * Holds agentDomain and hostname as string arrays behind getters and setters.
 */
package com.dorratra.introscope.agent.service.response;

public class Attributes {

	private String[] agentDomain;
	private String[] hostname;

	public String[] getAgentDomain() {
		return agentDomain;
	}
	public void setAgentDomain(String[] agentDomain) {
		this.agentDomain = agentDomain;
	}
	public String[] getHostname() {
		return hostname;
	}
	public void setHostname(String[] hostname) {
		this.hostname = hostname;
	}

	@Override
	public String toString() {
		// Concatenation prints each array's identity form, not its elements.
		return "[agentDomain = " + agentDomain + ",  hostname = " + hostname + "]";
	}
}
