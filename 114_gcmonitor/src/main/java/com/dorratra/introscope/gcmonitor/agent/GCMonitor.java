/*
 * Drives one JVMProvider from a repeating callback. The constructor gets the provider from the
 * factory and has it load its GC information once. Each execute then publishes metrics: fresh
 * values only when a countdown in milliseconds has run out, cached ones otherwise. Without a
 * provider every method does nothing.
 */
package com.dorratra.introscope.gcmonitor.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProvider;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProviderFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public class GCMonitor implements ITimestampedRunnable {
	private JVMProvider provider = null;
	private Module kGCMonitor = new Module("GCMonitor Runnable");
	private int fFrequency = 15000;
	/**
	 * Countdown to the next fresh query; starting at zero makes the first execute query fresh.
	 */
	private int fTimeSinceLastQuery = 0;

	public GCMonitor(IAgent agent, int queryFrequency) {
		agent.IAgent_getModuleFeedback().debug(kGCMonitor, Messages.getString("GCMonitorExtn.JVMInit"));
		provider = JVMProviderFactory.getInstance().getJVMProvider(agent);

		if (provider != null) {
			agent.IAgent_getModuleFeedback().debug(kGCMonitor, Messages.getString("GCMonitorExtn.JVM"));
			provider.getGCInformation();
		} else {
			agent.IAgent_getModuleFeedback().debug(kGCMonitor, Messages.getString("GCMonitorExtn.JVMNull"));
		}

		this.fFrequency = queryFrequency;

	}

	public void ITimestampedRunnable_execute(long timestamp) {
		if (provider != null) {
			boolean useCachedValues = true;
			if (fTimeSinceLastQuery <= 0) {
				fTimeSinceLastQuery = fFrequency;
				useCachedValues = false;
			}
			// Each call counts down 7500, the interval the service registers this runnable at;
			// with frequency 15000 the calls go fresh, cached, fresh, cached, and so on.
			fTimeSinceLastQuery -= 7500;

			provider.publishMetricValues(useCachedValues);
		}
	}

	

	public void turnOffAllMetrics() {
		if (provider != null) {
			provider.destroyMetrics();
		}
	}

	public JVMProvider getProvider() {
		return provider;
	}

}
