/*
 * The server's stand-in: the simple alert data manager of the server (not in this repo), which answers queries of the
 * data of a simple alert's metrics (the management module editor's preview of an alert, dashboards' alert graphs). It
 * is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.SimpleAlertDataQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;

/**
 * An alert's data are those of the metrics of the metric grouping it watches (a metric data query,
 * {@link MetricDataService}, of the grouping's metric specifier narrowed to the query's agent lens); the console
 * draws the alert's thresholds over them.
 */
final class SimpleAlertDataService {

	private final ConstructStateService fAlerts;
	private final MetricGroupingDataService fGroupings;
	private final MetricDataService fMetricData;

	SimpleAlertDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, ConstructStateService alerts,
			MetricGroupingDataService groupings, PrintStream out) {
		fAlerts = alerts;
		fGroupings = groupings;
		fMetricData = new MetricDataService(po, sessions, store, query -> getMetricSpecifier((SimpleAlertDataQuery) query), out);
	}

	ITimeslicedResultSet[] executeSyncQuery(SessionToken token, SimpleAlertDataQuery query) throws IllegalSessionException,
			ConstructNotFoundException {
		return fMetricData.executeSyncQuery(token, query);
	}

	void executeAsyncQuery(SessionToken token, SimpleAlertDataQuery query, AsyncMetricDataResultSet buffer)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		fMetricData.executeAsyncQuery(token, query, buffer);
	}

	private IMetricSpecifier getMetricSpecifier(SimpleAlertDataQuery query) throws ConstructNotFoundException {
		for (IConstruct alert : fAlerts.getConstructs()) {
			if (alert.getConstructID().equals(query.getSimpleAlertID())) {
				return fGroupings.getMetricSpecifier(((ESESimpleAlertDescriptor) alert.getESEDescriptor()).getMetricGroupingID(),
						query.getAgentLens());
			}
		}
		throw new ConstructNotFoundException("Alert_Noun");
	}
}
