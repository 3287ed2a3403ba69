/*
 * The server's stand-in: the metric grouping data manager of the server (not in this repo), which answers queries of
 * the data of a metric grouping's metrics (the management module editor's preview, dashboards' graphs). It is no part
 * of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricGroupingDataQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;

/**
 * A grouping's query is answered as a metric data query ({@link MetricDataService}) of the grouping's metric
 * specifier, its agents narrowed to the query's agent lens if it has one.
 */
final class MetricGroupingDataService {

	private final ConstructStateService fGroupings;
	private final MetricDataService fMetricData;

	MetricGroupingDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, ConstructStateService groupings,
			PrintStream out) {
		fGroupings = groupings;
		fMetricData = new MetricDataService(po, sessions, store,
				query -> getMetricSpecifier(((MetricGroupingDataQuery) query).getMetricGroupingID(),
						((MetricGroupingDataQuery) query).getAgentLens()), out);
	}

	ITimeslicedResultSet[] executeSyncQuery(SessionToken token, MetricGroupingDataQuery query) throws IllegalSessionException,
			ConstructNotFoundException {
		return fMetricData.executeSyncQuery(token, query);
	}

	void executeAsyncQuery(SessionToken token, MetricGroupingDataQuery query, AsyncMetricDataResultSet buffer)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		fMetricData.executeAsyncQuery(token, query, buffer);
	}

	/**
	 * @return the grouping's metric specifier, its agents narrowed to the lens if there is one
	 */
	OldMetricSpecifier getMetricSpecifier(ESEMetricGroupingID id, IAgentNameSpecifierIgnoringDomain agentLens) throws ConstructNotFoundException {
		for (IConstruct grouping : fGroupings.getConstructs()) {
			if (grouping.getConstructID().equals(id)) {
				OldMetricSpecifier metrics = ((ESEMetricGroupingDescriptor) grouping.getESEDescriptor()).getMetricSpecifier();
				return agentLens == null ? metrics : metrics.massageAllProcessSpecifiers(agentLens);
			}
		}
		throw new ConstructNotFoundException("MetricGrouping_Noun");
	}
}
