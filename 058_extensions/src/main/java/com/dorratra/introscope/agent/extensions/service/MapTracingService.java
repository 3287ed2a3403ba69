/*
 * Keeps the agent's blame stack registration in step with the boundary tracing enable property.
 * Starting the service reads the property, defaulting to true, registers the blame stack plugin
 * type and then attaches a configuration listener. Each later configuration change is compared
 * with the stored flag, and the plugin type is registered again only when the value has flipped.
 * The agent and flag fields are written at start and read by the listener callback, so start must
 * run before any change event is handled.
 */
package com.dorratra.introscope.agent.extensions.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

/**
 * Class MapTracingService
 *
 * Agent service for boundary tracing. On start it reads the boundary tracing enable property,
 * registers the blame stack plugin type with the extensions trace controller, and listens for
 * configuration changes to re-register when that property changes.
 *
 */
public class MapTracingService implements IAgentService {
	private IAgent fAgent;
	public static final String fBlameStackPluginType = "blamestack";
	private IConfigurationListener fListener;
	private boolean fTraceEnabled = false;
/*
 * (non-Javadoc)
 * 
 * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent,
 *      java.util.Map)
 */
	public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		doStartService(agent, parameters);
	}

	/**
	 * Logs the current flag state, then registers the plugin type with the trace controller
	 * whether the flag is true or false; the flag only chooses the log message.
	 */
	private void registerBlameStack(IAgent agent) {
		if (fTraceEnabled) {
			agent.IAgent_getModuleFeedback().info("MapTracingService: dependencyMap has been enabled");
		} else {
			agent.IAgent_getModuleFeedback().info("MapTracingService: dependencyMap has been disabled");
		}
		agent.IAgent_getExtensionsTraceController().registerBlameStackWithPluginType(fBlameStackPluginType);
		agent.IAgent_getModuleFeedback().debug("MapTracingService: trying to registerBlameStack with the controller");
	}
	
	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		fAgent = agent;
		agent.IAgent_getModuleFeedback().info("MapTracingService has started");
		fTraceEnabled = agent.IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable", true); 			
		registerBlameStack(agent);
		// The listener is added only after fAgent and fTraceEnabled are set, because
		// checkAndUpdate reads both.
		fListener = new MapConfigurationListener(this);
		agent.addConfigurationListener(fListener);
	}

	private void checkAndUpdate(IndexedProperties props) {
		boolean traceEnabled = props.getBooleanProperty("com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable", true);
		// Only a real change registers again: a reload that still yields true while the flag is
		// true does nothing.
		if (traceEnabled!= fTraceEnabled) {
			fAgent.IAgent_getModuleFeedback().info(new StringBuffer("MapTracingService: BundledTrace enable property has changed to ").append(traceEnabled).toString());
			fTraceEnabled = traceEnabled;
			registerBlameStack(fAgent);
		}
	}
 
	private static class MapConfigurationListener implements IConfigurationListener {
		MapTracingService parent;
		
		public MapConfigurationListener(MapTracingService parent) {
			this.parent = parent;
		}
		
		public void onChange(IndexedProperties props) {
			parent.checkAndUpdate(props);
		}
		
	}

	public final int IAgentService_getServiceVersion() {
		return 2;
	}

}
