/*
 * The server's stand-in: the server's (not in this repo) lookup of the metric that a resource metric the maps show
 * comes from. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IResourceMetricCallback;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IReverseResourceMetricLookup;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.ResourceMetricNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The stand-in keeps no metrics of its own that sum up others: a metric's source is the metric itself, where its
 * agent reported it; for another the callback is not called.
 */
final class ReverseResourceMetricService implements IReverseResourceMetricLookup {

	private final PostOffice fPostOffice;
	private final AgentDataStore fStore;

	ReverseResourceMetricService(PostOffice po, AgentDataStore store) {
		fPostOffice = po;
		fStore = store;
	}

	public void findResourceMetricSourcePath(ResourceMetricNotification rendezVousID, AgentName agentName, AgentMetric origMetric)
			throws ConnectionException {
		if (fStore.getMetric(agentName.getProcessURLWithoutDomain(), origMetric.getAttributeURL()) == null) {
			return;
		}
		try {
			new CallbackConnector<IResourceMetricCallback>(fPostOffice, rendezVousID, IResourceMetricCallback.class).getInterface()
					.updateReverseResourceMetricPath(origMetric);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
	}
}
