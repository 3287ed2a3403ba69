package com.dorratra.introscope.gcmonitor.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProvider;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProviderFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;

/**
 * The Class GCMonitorAgentService
 * 
 */
public class GCMonitorAgentService implements IAgentService {

	/**
	 * config property name - enable GCMonitor ?
	 */
	public static final String kGCMonitorEnabledKey = "introscope.agent.gcmonitor.enable";

	/**
	 * config property name - frequency to capture gcMonitor metrics
	 */
	public static final String kGCMonitorFrequencyKey = "introscope.agent.gcmonitor.frequency";

	/**
	 * The GC Monitor Service Name
	 */
	private static final String kGCMONITOR_NAME = Messages.getString("GCMonitorTypeViewer.RootNode");

	/**
	 * Internal log module
	 */
	private static final Module kGCMonitorServiceModule = new Module("GCMonitorAgentService");

	/**
	 * A reference to the agent
	 */
	private static IAgent fAgent;

	/**
	 * The (hot configurable) property controlling the enabling of the service
	 */
	private volatile static GCMonitorEnabledConfigurationProperty fGCMonitorEnabledConfigurationProperty;
	
	/**
	 * The (hot configurable) property that indicates the time between query calls.
	 */
	private volatile static GCMonitorFrequencyConfigurationProperty fGCMonitorFrequencyConfigurationProperty;

	/**
	 * The GC Monitor heartbeat frequency
	 */
	private volatile static int fGCMonitorJMXQueryFrequency = 15000;

	/**
	 * The GC Monitor we are 'wrapping'
	 */
	private GCMonitor fGCMonitor;

	/**
	 * A reference to the heartbeat attached to this service.
	 */
	private IRegisteredBehavior fBehavior;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_getServiceVersion()
	 */
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent,
	 *      java.util.Map)
	 */
	public void IAgentService_startService(IAgent agent, Map properties) throws Exception {
		// fAgent is static, so a second start replaces the agent for every instance and for main.
		fAgent = agent;

		// The agent publisher is chosen before any monitor exists, because the providers'
		// destroyMetrics casts the publisher to AgentMetricPublisher.
		MetricPublisherFactory.getInstance().useAgentMetricPublisher(fAgent);
		fAgent.IAgent_getModuleFeedback().verbose(kGCMonitorServiceModule,
				Messages.getString("GCMonitorExtn.AgentPublisher"));

		// enabled property
		fGCMonitorEnabledConfigurationProperty = new GCMonitorEnabledConfigurationProperty(agent);
		ConfigurationManager configurationManager = fAgent.IAgent_getConfigurationManager();

		// frequency property, read before the enabled property's add builds the monitor
		fGCMonitorFrequencyConfigurationProperty = new GCMonitorFrequencyConfigurationProperty(agent);
		configurationManager.add(fGCMonitorFrequencyConfigurationProperty, true);
		// Copied only here. The frequency property's set updates just its own field, so later
		// changes never reach this value.
		fGCMonitorJMXQueryFrequency = fGCMonitorFrequencyConfigurationProperty.value;

		configurationManager.add(fGCMonitorEnabledConfigurationProperty, true);    //hot is always true		

		fAgent.IAgent_getModuleFeedback().verbose(kGCMonitorServiceModule,
				Messages.getString("GCMonitorExtn.ConfigProperty") + isGCMonitorEnabled());

	}

	/**
	 * A method that allows for print tests
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Throwable {
		// Runs with whatever fAgent holds, which stays null unless startService ran in this JVM.
		long start = System.currentTimeMillis();

		MetricPublisherFactory.getInstance().useSystemOutMetricPublisher();
		JVMProvider provider = JVMProviderFactory.getInstance().getJVMProvider(fAgent);
		provider.getGCInformation();
		provider.publishMetricValues(false);

		long stop = System.currentTimeMillis();
		long timeInMs = stop - start;
		System.out.println("It took " + timeInMs + " ms");
	}

	/**
	 * Start the monitor and associated code if needed. Called when the enable property is set to true.
	 */
	private void initialize() {
	
		// Takes the class lock, the same lock the disable path uses, so enabling and disabling
		// cannot interleave.
		synchronized (GCMonitorAgentService.class) {
			if (fGCMonitor == null) {
				// The frequency is read at creation, and a monitor already built keeps its own
				// copy.
				fGCMonitor = new GCMonitor(fAgent, fGCMonitorJMXQueryFrequency);

				// Must match the 7500 that GCMonitor subtracts per call. Otherwise the
				// fresh/cached cadence no longer follows the configured frequency.
				int frequency = 7500;
				// attach the new GC Monitor to the heartbeat
				if (fGCMonitor.getProvider() != null) {
					fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(fGCMonitor, kGCMONITOR_NAME, true,
							frequency, false);
					fAgent.IAgent_getModuleFeedback().info(kGCMonitorServiceModule,
							Messages.getString("GCMonitorExtn.StartMessage"));
				} else {
					// Without a provider the monitor stays assigned but unscheduled, so a later
					// enable does nothing until a disable clears it.
					fAgent.IAgent_getModuleFeedback().verbose(kGCMonitorServiceModule,
							Messages.getString("GCMonitorExtn.ProviderNotInitialised"));
				}

			} else {
				fAgent.IAgent_getModuleFeedback().verbose(kGCMonitorServiceModule,
						Messages.getString("GCMonitorExtn.ProviderNotInitialised"));
			}

		}
	}

	/**
	 * The agent the service was started with, null before.
	 */
	public static IAgent getAgent() {
		return fAgent;
	}

	/**
	 * Return the current setting of the enable property
	 */
	public static boolean isGCMonitorEnabled() {

		// Only valid after startService has created the property; before that this throws
		// NullPointerException.
		return fGCMonitorEnabledConfigurationProperty.isEnabled();
	}

	/**
	 * Hot configuration property that starts or stops the monitor.
	 */
	private final class GCMonitorEnabledConfigurationProperty extends BooleanConfigurationProperty {
		volatile boolean value;

		private GCMonitorEnabledConfigurationProperty(IAgent agent) {
			super(kGCMonitorEnabledKey, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kGCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());
		}

		// hot property can be changed at runtime
		public void set(Object val) {
			// A non-Boolean value throws ClassCastException, and null throws NullPointerException.
			value = ((Boolean) val).booleanValue();
			if (value == true) {
				// Initialise the service
				initialize();
			} else {
				// Stop the monitor
				synchronized (GCMonitorAgentService.class) {
					if (fGCMonitor != null) {
						// A monitor created without a provider has no heartbeat entry, so it is
						// just dropped.
						if (fBehavior != null) {
							fGCMonitor.turnOffAllMetrics();
							fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);

							fAgent.IAgent_getModuleFeedback().info(kGCMonitorServiceModule,
									Messages.getString("GCMonitorExtn.StopMessage"));
						}
						// Clearing the field lets the next enable build a new monitor and
						// provider.
						fGCMonitor = null;
					}
				}
			}
		}

		public final boolean isEnabled() {
			return value;
		}
	}
	
	/**
	 * Configuration facade for the JMX query frequency
	 * 
	 * The configuration property is put onto the manager as 'hot' property.
	 * 
	 * 
	 */
	private static final class GCMonitorFrequencyConfigurationProperty extends IntegerConfigurationProperty {
		volatile int value;

		private GCMonitorFrequencyConfigurationProperty(IAgent agent) {
			super(kGCMonitorFrequencyKey, 15000, agent.IAgent_getModuleFeedback(), kGCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());
		}

		// hot property can be changed at runtime
		public void set(Object val) {
			// Only Integer values are accepted; other types throw ClassCastException and null
			// throws NullPointerException.
			value = ((Integer) val).intValue();
		}
	}
}
