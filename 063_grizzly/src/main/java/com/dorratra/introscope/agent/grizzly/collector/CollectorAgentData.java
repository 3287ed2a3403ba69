/*
 * Holds one process-wide record of the web server and agent identity used by the collector, plus
 * feature switches and settings that other code sets and reads. setAgentData derives the agent key
 * and the node key from the web server host and port, so until it runs getAgentKey and
 * getAgentNodeKey return null. All other fields are plain values set and read through their
 * accessors, with no checks.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;

public class CollectorAgentData {
	/**
	 * Created eagerly and shared by every caller; the private constructor stops any second
	 * instance.
	 */
	private final static CollectorAgentData INSTANCE = new CollectorAgentData();
	private String agentKey;
	private String webserverHostName;
	private int webserverHostPort;
	private String webserverDisplayName;
	private String agentName;
	private String processName;
	private String agentHostName;
	private String distributeMemoryConfigFile;
	private AgentNodeKey agentNodeKey;
	private ClassLoader extensionClassLoader;

	private CollectorAgentData() {
	}

	public static CollectorAgentData getInstance() {
		return INSTANCE;
	}

	/**
	 * Defaults hold until a setter changes them: the transaction task starts enabled and IMDG
	 * starts disabled.
	 */
	private boolean transactionTaskEnabled = true;
	private boolean imdgEnabled = false;
	private String k8sServiceDns;
	private String namespace;

	/**
	 * The key fields are always set, even when agentTriplet is null or empty. The triplet is read
	 * by position: [0] agent host, [1] process name, [2] agent name. Extra elements are ignored,
	 * and a short array leaves the later fields with whatever values they had before.
	 */
	public void setAgentData(String webserverHostName, int webserverHostPort, String webserverDisplayName,
							 String[] agentTriplet) {
		this.webserverHostName = webserverHostName;
		this.webserverHostPort = webserverHostPort;
		this.webserverDisplayName = webserverDisplayName;
		this.agentKey = getWebserverNameForAgentKey() + ":" + webserverHostPort;
		this.agentNodeKey = new AgentNodeKey(agentKey);
		if (agentTriplet == null || agentTriplet.length == 0)
			return;
		if (agentTriplet.length >= 1) {
			this.agentHostName = agentTriplet[0];
		}
		if (agentTriplet.length >= 2) {
			this.processName = agentTriplet[1];
		}
		if (agentTriplet.length >= 3) {
			this.agentName = agentTriplet[2];
		}
	}

	public String getWebserverNameForAgentKey() {
		if ("0.0.0.0".equals(webserverHostName)) {
			return webserverDisplayName;
		}
		return webserverHostName;
	}

	public String getAgentKey() {
		return agentKey;
	}

	public String getWebserverHostName() {
		return webserverHostName;
	}

	public int getWebserverHostPort() {
		return webserverHostPort;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getProcessName() {
		return processName;
	}

	public String getAgentHostName() {
		return agentHostName;
	}

	public String getDistributeMemoryConfigFile() {
		return distributeMemoryConfigFile;
	}

	public void setDistributeMemoryConfigFile(String distributeMemoryConfigFile) {
		this.distributeMemoryConfigFile = distributeMemoryConfigFile;
	}

	public AgentNodeKey getAgentNodeKey() {
		return agentNodeKey;
	}

	public ClassLoader getExtensionClassLoader() {
		return extensionClassLoader;
	}

	public void setExtensionClassLoader(ClassLoader extensionClassLoader) {
		this.extensionClassLoader = extensionClassLoader;
	}

	public boolean isTransactionTaskEnabled() {
		return transactionTaskEnabled;
	}

	public void setTransactionTaskEnabled(boolean transactionTaskEnabled) {
		this.transactionTaskEnabled = transactionTaskEnabled;
	}

	public String getK8sServiceDns() {
		return k8sServiceDns;
	}

	public void setK8sServiceDns(String k8sServiceDns) {
		this.k8sServiceDns = k8sServiceDns;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isImdgEnabled() {
		return imdgEnabled;
	}

	public void setImdgEnabled(boolean imdgEnabled) {
		this.imdgEnabled = imdgEnabled;
	}
}
