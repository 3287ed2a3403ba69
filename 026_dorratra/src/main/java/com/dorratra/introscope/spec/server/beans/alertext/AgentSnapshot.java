/*
 * Serializable pairing of an agent name with a StatusData record, plus static helpers that build a
 * host|process|agent identifier string. copy reuses the same name object and gets the status
 * through StatusData.copy.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import com.dorratra.introscope.spec.metric.AgentName;

import java.io.Serializable;

public class AgentSnapshot implements Serializable {
	
	private static final long serialVersionUID = 648074534041285357L;
	private AgentName agentNameObj;
	private StatusData agentStatus;
	private static final String AGENT_SEPARATOR = "|";
	
	/**
	 * Used only by copy, which sets both fields itself.
	 */
	private AgentSnapshot() {
		
	}
	
	public AgentSnapshot(AgentName agentNameObj) {
		this.agentNameObj = agentNameObj;
		this.agentStatus = new StatusData();
	}
	
	/**
	 * Calls getAgentStatus().copy(), so a null status throws NullPointerException.
	 */
	public AgentSnapshot copy() {
		AgentSnapshot agentSnapshot = new AgentSnapshot();
		agentSnapshot.setAgentNameObj(getAgentNameObj());
		agentSnapshot.setAgentStatus(getAgentStatus().copy());
		return agentSnapshot;
	}
	
	public StatusData getAgentStatus() {
		return agentStatus;
	}

	public void setAgentStatus(StatusData agentStatus) {
		this.agentStatus = agentStatus;
	}

	
	public AgentName getAgentNameObj() {
		return agentNameObj;
	}

	public void setAgentNameObj(AgentName agentNameObj) {
		this.agentNameObj = agentNameObj;
	}

	public String getAgentName() {
		return this.agentNameObj.getAgentName();
	}
	
	public String getHostName() {
		return this.agentNameObj.getHost();
	}
	
	public String getProcessName() {
		return this.agentNameObj.getProcess();
	}
	
	public String getAgentIdentifier() {
		return getAgentIdentifier(getHostName(), getProcessName(), getAgentName());
	}
	
	public static String getAgentIdentifier(String hostName, String processName, String agentName) {
		// String.valueOf turns a null host into "null", and append does the same for a null
		// process or agent name. For host web1, process java and agent A the result is
		// web1|java|A.
		return new StringBuilder(String.valueOf(hostName)).append(AGENT_SEPARATOR).append(processName).append(AGENT_SEPARATOR).append(agentName).toString();
	}

	public static String getAgentIdentifier(AgentName agentName) {
		return getAgentIdentifier(agentName.getHost(), agentName.getProcess(), agentName.getAgentName());
	}
}
