/*
 * Starts the overview statistics. Unless a boolean agent property disables them, it loads the
 * library and schedules a SystemInfoPoller on the agent's common heartbeat every 1000 ms.
 */
package com.dorratra.powerpack.zos;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

final public class SystemInfoService extends ASimpleService {

    private static final String CLASS_NAME = "SystemInfoService";

    private static final String DISABLE_PARAMETER = "ppzos.componentagent.overview.disable";
    private static final int HEARTBEAT_IN_MILLIS = 1000;

    public SystemInfoService() {

        super(CLASS_NAME);
    }

    @Override
    final protected void doStartService(IAgent agent, Map parameters)
    throws Exception {

        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

        // An absent property yields the default false, so statistics run unless they are
        // explicitly disabled.
        boolean disabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
            DISABLE_PARAMETER, false, feedback, agent.IAgent_getStringLocalizer());

        // When disabled, it returns after the warning without loading the library or scheduling a
        // poller.
        if (disabled) {

            feedback.warn("System Overview statistics are disabled.");
            return;
        }

        // Done before the poller is built, since the poller's constructor already takes a
        // SystemInfo snapshot.
        LibraryLoader.loadLibrary(agent);

        agent.IAgent_getCommonHeartbeat()
            .addBehavior(new SystemInfoPoller(agent), CLASS_NAME, true,
                HEARTBEAT_IN_MILLIS, false);

        feedback.info(CLASS_NAME + " has been started.");
    }
}
