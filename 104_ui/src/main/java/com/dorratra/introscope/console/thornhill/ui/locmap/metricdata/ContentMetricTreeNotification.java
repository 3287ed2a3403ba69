/*
 * Listens to metric tree notifications and turns each added or changed item that is not a metric
 * into a frontend entry on the host content panel. For each such item it passes the panel the
 * agent name, one segment of the resource path, the full path URL and an aged flag. Removal,
 * end-of-initial-matches and exception callbacks do nothing, so this class never removes a
 * frontend from the panel. Items are logged one by one only when debug output is enabled.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.locmap.content.PhysicalHostContentPanel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class ContentMetricTreeNotification implements IMetricTreeNotification {
	/**
	 * Segment index passed to getSegment to pick the frontend name out of the item's resource
	 * path.
	 */
	private static final int kFrontendSegment = 2;
	private final PhysicalHostContentPanel fContentPanel;
	private final IModuleFeedbackChannel fLog;
	
	public ContentMetricTreeNotification(PhysicalHostContentPanel contentPanel, IModuleFeedbackChannel log) {
		fContentPanel = contentPanel;
		fLog = log;
	}
	
	private void logItems(String title, IAgentMetricTreeItem[] items) {
		fLog.debug(String.format("%s [%d]", title, items.length));
		for(IAgentMetricTreeItem item : items) {
			logItem(item);
		}
	}
	
	private void logItem(IAgentMetricTreeItem item) {
		fLog.debug(String.format("ItemClass=%s Value=(%s, args)", item.getClass().getSimpleName(), item));
	}
	
	/**
	 * Only ESEResourceIntrinsics items can be aged, namely when they are shut off or report no
	 * data available; every other item type is treated as live.
	 */
	private boolean isItemAged(IAgentMetricTreeItem item) {
		if (item instanceof ESEResourceIntrinsics) {
			ESEResourceIntrinsics resource = (ESEResourceIntrinsics) item;
			
			if (resource.isShutoff() || !resource.isDataAvailable()) {
				return true;
			}
		}
		
		return false;
	}
	
	private void processMetricItems(IAgentMetricTreeItem[] items) {
		for (IAgentMetricTreeItem item : items) {
			// Metric leaves are skipped, and only non-metric nodes become frontends.
			if (!item.isMetric()) {
				final AgentName agentName = item.getAgent();
				final AgentMetricPrefix agentMetricPrefix = item.getResource();
				final String frontend = agentMetricPrefix.getSegment(kFrontendSegment);
				
				// The full path URL is built from the same agent and resource the frontend segment
				// came from, so the panel can link the entry back to that path.
				final String frontendMetricPath = MetricPrefix.getMetricPrefix(agentName, agentMetricPrefix).getFullPathURL();
				
				boolean aged = isItemAged(item);

				// itemsChanged also comes through here, so the same frontend can be passed again
				// with an updated aged flag; handling repeats is up to addFrontend.
				fContentPanel.addFrontend(agentName.getAgentName(), frontend, frontendMetricPath, aged);
			}
		}
	}
	
	@Override
	public void itemsAdded(IAgentMetricTreeItem[] items) throws ConnectionException {
		if (fLog.isDebugEnabled()) {
			logItems("itemsAdded", items);
		}
		
		processMetricItems(items);
	}

	/**
	 * Removals are ignored, so frontends already on the panel stay there.
	 */
	@Override
	public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException {
	}

	@Override
	public void itemsChanged(IAgentMetricTreeItem[] items) throws ConnectionException {
		if (fLog.isDebugEnabled()) {
			logItems("itemsChanged", items);
		}
		
		processMetricItems(items);
	}

	@Override
	public void initialMatchesFinished() throws ConnectionException {
	}

	@Override
	public void noticeException(Exception e) throws ConnectionException {
	}

}
