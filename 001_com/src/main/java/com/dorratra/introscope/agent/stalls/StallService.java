/*
 * Starts stall detection when it is enabled and the agent runs in old mode. It reads the threshold
 * and resolution in seconds, starts the sweeper's heartbeat, and registers a feature factory so
 * each blame stack gets a StallFeature. A configuration listener applies later changes to either
 * value, but only after startup has completed.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public class StallService extends ASimpleService {
	
	/**
	 * Threshold in seconds, default 30; a call is stalled once it runs longer than this.
	 */
	public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
	public static final int DefaultStallThresholdInSeconds = 30;

	/**
	 * Sweep period in seconds, default 10.
	 */
	public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
	public static final int DefaultStallResolutionInSeconds = 10;
	public static final String StallEnableKey = "introscope.agent.stalls.enable";
	
	
	private int fStallThreshold;
	private int fStallResolution;
	/**
	 * Static so the static nested listener can read the agent and swap the factory.
	 */
	private static IAgent fAgent;
	private static StallFeatureFactory fStallFeatureFactory;
	private boolean fHasServiceStarted = false;
	private IConfigurationListener fListener;
	
	public StallService() {
		super("Stall Service");
	}
	
	private static class StallConfigurationListener implements IConfigurationListener{
		StallService parent;

		public StallConfigurationListener(StallService parent) {
			this.parent = parent;
		}
		public void onChange(IndexedProperties props) {
			// this is only going to dynamically respond to changes to the stall properties if the service was enabled at startup.
			if(parent.fHasServiceStarted){
				int stallThreshold = props.safeGetPositiveIntProperty(StallThresholdKey, DefaultStallThresholdInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
				// Removes the old factory before adding the new one; features already created keep
				// their own threshold, which StallFeature stores as final.
				if(stallThreshold != parent.fStallThreshold){
					IBlameStackFeatureAdministrator admin = fAgent.getBlameStackFeatureAdministrator();
					admin.removeFeatureFactory(fStallFeatureFactory);
					fStallFeatureFactory = new StallFeatureFactory(stallThreshold);
					admin.addFeatureFactory(fStallFeatureFactory);
					fAgent.IAgent_getModuleFeedback().info("Stall event service has updated stall threshold to " + stallThreshold + " seconds");
					parent.fStallThreshold = stallThreshold;
				}
				
				int stallResolution = props.safeGetPositiveIntProperty(StallResolutionKey, DefaultStallResolutionInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
				if(stallResolution != parent.fStallResolution){

					// Only the heartbeat period changes, e.g. 5 seconds becomes 5000 ms.
					StallSweeper.reInitializeInstance(fAgent, stallResolution * 1000);
					fAgent.IAgent_getModuleFeedback().info("Stall event service has updated resolution to " + stallResolution + " seconds");
					parent.fStallResolution = stallResolution;
				}
			}
		}
	}

	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		fAgent = agent;
		
		// Registered before the enable checks; after an early return fHasServiceStarted stays
		// false, so the listener ignores changes.
		fListener = new StallConfigurationListener(this);
		agent.addConfigurationListener(fListener);
		
		boolean enableFeature = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        if(!enableFeature)
            return;
        
        // Outside old mode the service returns here without starting.
        if(!agent.IAgent_getComponentTracer().isAgentOldMode()){
        	return;
        }
        
		fStallThreshold = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallThresholdKey, DefaultStallThresholdInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		
		fStallResolution = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallResolutionKey, DefaultStallResolutionInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		
		// Starts the heartbeat in milliseconds, e.g. the default of 10 seconds becomes 10000;
		// sweeps do nothing until this has run.
		StallSweeper.initializeInstance(agent, fStallResolution * 1000);
		
		agent.IAgent_getModuleFeedback().info("Stall event service: stall threshold of " + fStallThreshold + " seconds");
		agent.IAgent_getModuleFeedback().info("Stall event service: resolution of " + fStallResolution + " seconds");
		
		IBlameStackFeatureAdministrator admin = agent.getBlameStackFeatureAdministrator();
		fStallFeatureFactory = new StallFeatureFactory(fStallThreshold);
		admin.addFeatureFactory(fStallFeatureFactory);

		agent.IAgent_getModuleFeedback().info("Started Stall Service");
		// Set last so the listener reacts only after startup has completed.
		fHasServiceStarted = true;
	}
}
