/*
 * Agent service entry point that owns one controller service. Starting registers the configuration
 * properties, launches a RestTransportService and publishes it to the configuration. Stopping
 * undoes these steps, but only if a start has happened.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.Map;

public class AccCtrlManagementService implements IDynamicService {

    private static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();

    private BaseControllerService controllerService;

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(final IAgent agent, Map map) {
        // initialize configuration
        LOGGER.logInfoMessage("Starting ACC Controller Management Service");
        // Registers the hot configuration properties before the controller service is created.
        AccCtrlServiceConfiguration.init();

        controllerService = new RestTransportService();
        controllerService.start(agent);
        // Published after start, so a change to the configuration server URL can trigger a restart
        // only once the service is running.
        AccCtrlServiceConfiguration.setService(controllerService);

    }

    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {
        if (controllerService != null) {
            LOGGER.logInfoMessage("Stopping ACC Controller Management Service");
            controllerService.stop(agent);
            // Runs after stop and unregisters the properties, so a later start can register them
            // again.
            AccCtrlServiceConfiguration.tearDown();
        }
    }

}
