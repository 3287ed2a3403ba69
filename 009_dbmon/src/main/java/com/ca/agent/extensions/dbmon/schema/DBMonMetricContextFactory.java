/*
 * Turns the parsed monitor configuration into one DBMonMetricsContext per database whose schema
 * type has a details entry, and registers each context's port as a metric attribute.
 * createDbContext builds the service first. Then, for each database, it creates, initializes and
 * stores the context before addAttributeToMetric uses the shared service field.
 */
package com.ca.agent.extensions.dbmon.schema;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.apmservices.client.service.APMServicesClientAPIService;
import com.dorratra.introscope.agent.nass.NassMetricService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMonMetricContextFactory {
	private NassMetricService nassMetricService;

	public List<DBMonMetricsContext> createDbContext(IAgent agent, DBMonSchema dbMonitorSchema, Map<DBMonSchemaType, DBMonDetailsSchema> metricsSchemaMap) {
		List<DBMonMetricsContext> dbMetricContextList = new ArrayList<DBMonMetricsContext>();
		// This agent has no platform connection: the metric attributes go to the APM services
		// client, which hands them to the extension's external-id extractors.
		nassMetricService = new APMServicesClientAPIService(agent, "DBMonitor");
		for (DBMonInfoSchema dbInfo : dbMonitorSchema.getDatabases()) {
			// A database whose schema type has no entry in the map is skipped without notice, so
			// it gets no context and no attribute.
			DBMonDetailsSchema dbMetrics = metricsSchemaMap.get(dbInfo.getDbSchemaType());
			if (dbMetrics != null) {
				DBMonMetricsContext dbMetricContext = new DBMonMetricsContext(dbInfo, dbMetrics, agent);
				dbMetricContext.initializeDBMonATCManager();
				dbMetricContextList.add(dbMetricContext);
				addAttributeToMetric(dbInfo, dbMetricContext);
			}
		}
		return dbMetricContextList;
	}

	private void addAttributeToMetric(DBMonInfoSchema dbInfo, DBMonMetricsContext dbMetricContext) {
		String rootPath = dbMetricContext.getRootPath();
		// Drops the final character of the root path, so a 12-character path is sent as its first
		// 11; an empty root path throws StringIndexOutOfBoundsException. The port is sent as text,
		// so 1521 becomes "1521".
		rootPath= rootPath.substring(0, rootPath.length()-1);
		nassMetricService.addMetricAttributes(dbInfo.getDatabaseType(), rootPath, "dbPort", String.valueOf(dbInfo.getPort()));
	}
}
