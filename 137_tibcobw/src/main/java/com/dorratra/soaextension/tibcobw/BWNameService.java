package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackAlreadySetException;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

/**
 * Names the agent after the BusinessWorks engine it runs in: runs a BWAgentNamer on the heartbeat
 * until the engine's properties give a name (the namer then removes this behavior), and installs it
 * as the agent's application server naming callback once it has one.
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
		final BWAgentNamer namer = new BWAgentNamer(agent);
		// the namer becomes the naming callback only once it has read a name from a running engine, so that in a JVM that
		// runs no engine an application server's namer (set as its server starts) is not shut out
		final boolean[] installed = { false };
		ITimestampedRunnable naming = nowInMillis -> {
			namer.ITimestampedRunnable_execute(nowInMillis);
			if (!installed[0] && namer.newAgentName.length() > 0) {
				installed[0] = true;
				try {
					agent.IAgent_getEnvironmentAdministrator().setAppserverEnvironmentInfoCallback(namer);
				} catch (CallbackAlreadySetException e) {
					agent.IAgent_getModuleFeedback().info(kModule, "An agent naming callback is set already; BusinessWorks naming is not installed");
				}
			}
		};
		tibcoNameBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(naming, "TibcoBW Agent Naming", true, kNamingPeriod, false);
	}
}
