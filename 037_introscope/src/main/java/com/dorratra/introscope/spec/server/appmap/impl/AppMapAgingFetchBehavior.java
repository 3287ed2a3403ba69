package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.connection.IAppMapAgentServiceCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

/**
 * Asks the server, once the agent is connected, for the aging period of the app map
 * (IAppMapAgentService.getGranularityForAgent) and gives it to the oracle's edge aging. Runs on
 * every tick until one answer has been applied; one question is out at a time.
 */
public class AppMapAgingFetchBehavior extends WaitAndExecuteBehavior {

	private final AppMapOracle fOracle;
	private final Object fLock = new Object();
	private boolean fSent;

	public AppMapAgingFetchBehavior(AppMapOracle oracle, IntervalHeartbeat heartbeat, long wait, String name) {
		super(heartbeat, wait, name);
		fOracle = oracle;
	}

	protected boolean execute() {
		IsengardServerConnectionManager manager = fOracle.getAgent().IAgent_getIsengardServerConnection();
		if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected()) {
			synchronized (fLock) {
				if (!fSent) {
					fSent = manager.addToCommandQueue(new AgingCommand());
				}
			}
		}
		return false;
	}

	private final class AgingCommand implements IAppMapAgentServiceCommand {

		private long fValue = -1;

		public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
			fValue = service.getGranularityForAgent();
		}

		/** Applies a positive answer and stops; on failure the next tick asks again. */
		public void onAgentCommandCompletion(int status) {
			if (status == 0) {
				if (fValue > 0 && fOracle.fEdgeAgingProperty != null) {
					fOracle.fEdgeAgingProperty.set(Long.valueOf(fValue));
				}
				kill();
			} else {
				synchronized (fLock) {
					fSent = false;
				}
			}
		}
	}
}
