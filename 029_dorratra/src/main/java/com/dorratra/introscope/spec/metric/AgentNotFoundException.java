package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.ESEResourceNotFoundException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * The agent a request names is not known to the server (e.g. it disconnected).
 */
public class AgentNotFoundException extends ESEResourceNotFoundException
{
	private static final long serialVersionUID = 1L;

	public AgentNotFoundException()
	{
		super(new SimpleLocalizableMessage("Unknown_Error")); //$NON-NLS-1$
	}

	public AgentNotFoundException(String technicalMessage)
	{
		super(technicalMessage, new SimpleLocalizableMessage("Unknown_Error")); //$NON-NLS-1$
	}
}
