/*
 * Carries what is known about one named agent bridge: identity strings given at construction, the
 * bridge service and its async control channel, an optional agent object, container and pod
 * placement, an application name, and when attributes were last reported. It is a plain holder
 * with no locking, so callers sharing one instance across threads must coordinate access
 * themselves.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;

public class NamedAgentBridgeInfo {

	private String fName;
	private String fHost;
	private String fIpaddr;
	private String fProcess;
	private String fAgentName;
	private String fType;

	private IAgentBridgeService fAgentBridge;
	private IsengardServerConnectionManager.NamedAsyncAgentControlChannel fAsyncControlChannel;
	/**
	 * Package-private so same-package code can adjust it directly; the constructor sets it to 1
	 * and no method of this class changes it.
	 */
	int fInstanceCount;
	/**
	 * Starts at 0 and changes only through setLastTimeAttributesReported.
	 */
	private long fAttributesReportedStamp;

	/**
	 * Null until setAgent is called.
	 */
	private IAgent fAgent;

	// where a remote probe runs (container, pod) and the application it serves; null when unknown
	private String fContainerId;
	private String fContainerName;
	private String fPodName;
	private String fPodNamespace;
	private String fPodIpAddress;
	private String fAppName;

	public NamedAgentBridgeInfo(String uniqueAgentBridgeName, String hostName, String ipAddress, String processName,
			String agentName, String agentType, IAgentBridgeService agentBridge,
			IsengardServerConnectionManager.NamedAsyncAgentControlChannel asyncControlChannel) {

		// fName, fProcess, fAgentName and fType are assigned only here, while host, address,
		// bridge, channel, agent, app name and container details can be replaced later through
		// setters.
		fName = uniqueAgentBridgeName;
		fHost = hostName;
		fIpaddr = ipAddress;
		fProcess = processName;
		fAgentName = agentName;
		fType = agentType;
		fAgentBridge = agentBridge;
		fAsyncControlChannel = asyncControlChannel;

		fInstanceCount = 1;
		fAttributesReportedStamp = 0;

		fAgent = null;
	}

	public String getName() {
		return fName;
	}

	public String getHost() {
		return fHost;
	}

	public String getIpaddr() {
		return fIpaddr;
	}

	public String getProcess() {
		return fProcess;
	}

	public String getAgentName() {
		return fAgentName;
	}

	public String getAgentType() {
		return fType;
	}

	public IAgentBridgeService getAgentBridge() {
		return fAgentBridge;
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public IsengardServerConnectionManager.NamedAsyncAgentControlChannel getAsyncControlChannel() {
		return fAsyncControlChannel;
	}

	public void setContainerDetails(String containerId, String containerName, String podName, String podNamespace,
			String podIpAddress) {
		// All five container and pod fields are replaced together, so passing null for any one of
		// them clears it.
		fContainerId = containerId;
		fContainerName = containerName;
		fPodName = podName;
		fPodNamespace = podNamespace;
		fPodIpAddress = podIpAddress;
	}

	public String getAppName() {
		return fAppName;
	}

	public void setAppName(String appName) {
		fAppName = appName;
	}

	public void setHost(String name) {
		fHost = name;
	}

	public void setIpaddr(String ipaddr) {
		fIpaddr = ipaddr;
	}

	public void setAgentBridge(IAgentBridgeService agentBridge) {
		fAgentBridge = agentBridge;
	}

	public void setAgent(IAgent agent) {
		fAgent = agent;
	}

	public void setAsyncControlChannel(IsengardServerConnectionManager.NamedAsyncAgentControlChannel control) {
		fAsyncControlChannel = control;
	}

	public long getLastTimeAttributesReported() {
		return fAttributesReportedStamp;
	}

	public void setLastTimeAttributesReported(long stamp) {
		fAttributesReportedStamp = stamp;
	}

}
