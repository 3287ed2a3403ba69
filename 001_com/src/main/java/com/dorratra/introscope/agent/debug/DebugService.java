package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;

import java.util.Map;

/**
 * Service named "Debug". When the profile turns debug mode on (introscope.agent.debug.activate),
 * it has the agent write out its debug information once a minute, on the agent's common
 * heartbeat.
 */
public final class DebugService extends ASimpleService {

    private static final String kDebugServiceName = "Debug";

    /**
     * How often the debug information is written, in milliseconds.
     */
    static final long kDebugModePeriodInMillis = 60000L;

    public DebugService() {
        super(kDebugServiceName);
    }

    @Override
    protected void doStartService(final IAgent agent, final Map parameters) {
        if (agent.IAgent_getIndexedProperties().getBooleanProperty(KIntroscopeConfigConstants.kAgentDebugModeActivationKey, false)) {
            agent.IAgent_getCommonHeartbeat().addBehavior(new DebugModeHeartbeatBehavior(agent), "Agent Debug Mode", true,
                    kDebugModePeriodInMillis, false);
        }
    }
}
