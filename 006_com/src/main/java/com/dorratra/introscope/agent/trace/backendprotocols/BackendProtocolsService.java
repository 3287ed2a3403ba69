/*
 * Agent service that reports version 2; starting it only writes an info message with the service
 * name to the agent's feedback channel and ignores the parameter map.
 */
package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public class BackendProtocolsService implements IAgentService {

        public int IAgentService_getServiceVersion() {
                return 2;
        }


        public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
          agent.IAgent_getModuleFeedback().info("BackendProtocolsService");
        }
}
