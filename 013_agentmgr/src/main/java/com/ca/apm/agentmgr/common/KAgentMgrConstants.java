/*
 * String keys for the fields of an agent property change event: agent name, property name,
 * success, new value, description and modification time. Each value is the constant's own name
 * without its leading "k".
 */
package com.ca.apm.agentmgr.common;

/**
 * general constants used in the server and agent manager main frames
 */
public interface KAgentMgrConstants {
	
	
	public static final String kAgentPropertyChangeEventAgentName = "AgentPropertyChangeEventAgentName";
	public static final String kAgentPropertyChangeEventPropertyName = "AgentPropertyChangeEventPropertyName";
	public static final String kAgentPropertyChangeEventSuccess = "AgentPropertyChangeEventSuccess";
	public static final String kAgentPropertyChangeEventNewValue = "AgentPropertyChangeEventNewValue";
	public static final String kAgentPropertyChangeEventDescription = "AgentPropertyChangeEventDescription";
	public static final String kAgentPropertyChangeEventModificationTime = "AgentPropertyChangeEventModificationTime";

    
}
