package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.AgentItemType;

/**
 * ESE ID representing a reference to an agent.
 */
public class ESEAgentID extends AESEGizmoID
{
	private static final long serialVersionUID = 5736570219899372856L;

	/**
	 * @param serialID the serial number of the ID
	 */
	public ESEAgentID(long serialID)
	{
		// Always uses the agent item type, so agent IDs differ only by serial number.
		super(AgentItemType.kAgentItemType, serialID);
	}

    public ESEAgentID()
    {
    }

}
