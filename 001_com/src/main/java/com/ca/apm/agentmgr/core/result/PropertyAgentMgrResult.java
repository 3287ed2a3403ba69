package com.ca.apm.agentmgr.core.result;

/**
 * The result of an Agent Manager property call on an agent: result type 10 for a property change,
 * 11 for a property value request.
 */
public class PropertyAgentMgrResult extends AgentMgrResult {

	private static final long serialVersionUID = 10L;

	/**
	 * Used for de-serialization.
	 */
	public PropertyAgentMgrResult() {
	}

	/**
	 * @param aAgentName the name of the agent
	 * @param aStatus the status code
	 * @param aResultType 10 for a property change, 11 for a property value request
	 */
	public PropertyAgentMgrResult(String aAgentName, int aStatus, int aResultType) {
		super(aAgentName, aStatus, aResultType);
	}

	public PropertyAgentMgrResult(PropertyAgentMgrResult aResult) {
		super(aResult);
	}

	@Override
	public Object clone() {
		return new PropertyAgentMgrResult(this);
	}
}
