/*
 * Base for appserver environment info callbacks; setAgentNamingCallback registers the instance
 * with the agent's EnvironmentAdministrator. If a callback is already set, the
 * CallbackAlreadySetException is not rethrown. Its localized message goes to module feedback at
 * info level and the exception itself at verbose level. The separator constants are protected for
 * subclasses.
 */
package com.dorratra.introscope.agent.webappsupport;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackAlreadySetException;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;

public abstract class AWebAppAgentNamer implements IAppserverEnvironmentInfoCallback
{
	protected static final char separator = '/';
	protected static final char separatorReplacement = '_';
	private final IAgent fAgent;
	
	public AWebAppAgentNamer(IAgent agent) {
		fAgent = agent;
	}
	public void setAgentNamingCallback() {
		EnvironmentAdministrator envAdmin = getAgent().IAgent_getEnvironmentAdministrator();
		try {
			envAdmin.setAppserverEnvironmentInfoCallback(this);
		} catch (CallbackAlreadySetException cse) {
			getAgent().IAgent_getModuleFeedback().info(
				cse.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getAgent().IAgent_getStringLocalizer()));
			getAgent().IAgent_getModuleFeedback().verbose(cse);
		}
	}
	
	protected IAgent getAgent() {
		return fAgent;
	}
}
