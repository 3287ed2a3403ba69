package com.dorratra.introscope.agent.trace.automatic;

/**
 * Why an automatic trace was triggered: the reason and, when known, the component it identifies.
 */
public class AutoTriggerComponent
{
	private final String fReason;
	private final String fIdentifier;

	public AutoTriggerComponent(String reason, String identifier)
	{
		fReason = reason;
		fIdentifier = identifier;
	}

	public String getReason()
	{
		return fReason;
	}

	/**
	 * @return the identifier, may be null.
	 */
	public String getIdentifier()
	{
		return fIdentifier;
	}
}
