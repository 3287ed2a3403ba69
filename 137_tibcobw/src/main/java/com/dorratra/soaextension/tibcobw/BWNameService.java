package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackAlreadySetException;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.util.Map;

/**
 * Names the agent after the BusinessWorks engine it runs in: installs a BWAgentNamer as the
 * agent's application server naming callback and runs it on the heartbeat until the engine's
 * properties give a name (the namer then removes this behavior).
 */
public class BWNameService extends ASimpleService {

	private static final Module kModule = new Module("TibcoBW");

	/**
	 * How often the namer looks for the engine's properties, in milliseconds.
	 */
	private static final long kNamingPeriod = 1000L;

	static volatile IRegisteredBehavior tibcoNameBehavior;

	public BWNameService() {
		super("TibcoBWNameService");
	}

	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		BWAgentNamer namer = new BWAgentNamer(agent);
		try {
			agent.IAgent_getEnvironmentAdministrator().setAppserverEnvironmentInfoCallback(namer);
		} catch (CallbackAlreadySetException e) {
			agent.IAgent_getModuleFeedback().info(kModule, "An agent naming callback is set already; BusinessWorks naming is not installed");
			return;
		}
		tibcoNameBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(namer, "TibcoBW Agent Naming", true, kNamingPeriod, false);
	}
}
