/*
 * Builds a graph of database nodes and posts it as JSON through the ATC manager at most once per
 * thirty minutes. Execution first waits, within a bounded period, for the manager's connection. It
 * then confirms the database is reachable, records the send time, and builds one vertex for the
 * configured instance from schema fields and collected attributes. For a cluster it adds one
 * vertex per entry in the cluster attributes, each linked from the master by an edge. It returns
 * false when skipped for timing or connection reasons and true otherwise, including after a failed
 * database check or post.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMAttribute;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.atc.ApmData;
import com.ca.agent.extensions.dbmon.atc.DBMonATCManager;
import com.ca.agent.extensions.dbmon.atc.Edge;
import com.ca.agent.extensions.dbmon.atc.Graph;
import com.ca.agent.extensions.dbmon.atc.Vertex;
import com.ca.agent.extensions.dbmon.schema.DBMonInfoSchema;
import com.google.gson.Gson;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DBMonCreateVertexCommand implements DBMonCommand {
	/**
	 * 30 × 60 × 1000 = 1,800,000 milliseconds.
	 */
	private static final long THIRTY_MINS = 30 * 60 * 1000;

	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {

		// A zero time means nothing was sent yet. For example, if the last send was at T and now
		// is T + 10 minutes, the last send is later than now − 30 minutes, so the command returns
		// false.
		if (dbContext.getLastATCSentTime() != 0L
				&& dbContext.getLastATCSentTime() > (System.currentTimeMillis() - THIRTY_MINS)) {
			return false;
		}

		IModuleFeedbackChannel logger = dbContext.getAgent().IAgent_getModuleFeedback();
		DBMonATCManager atcManager = dbContext.getDbMonATCManager();
		IAgent agent = dbContext.getAgent();

		int connectionWaitCounter = 0;
		IsengardServerConnectionManager connectionManager = agent.IAgent_getIsengardServerConnection();
		// The counter is only tested and incremented while some part of the condition fails. It
		// allows at most 10 sleeps of 30 seconds, five minutes in total, before giving up.
		while ((!atcManager.isConnectionUp() || connectionManager == null || !connectionManager.shouldSendData())
				&& connectionWaitCounter++ < 10) {

			try {
				logger.info(DBMonMetricsContext.DBMON_MODULE,
						"Waiting for EM connection to be up, sleeping for 30 seconds");
				TimeUnit.SECONDS.sleep(30);
			} catch (InterruptedException e) {
				logger.error(DBMonMetricsContext.DBMON_MODULE, "Thread waiting for EM connection to be up interrupted");
			}
		}

		// After the wait, only the ATC manager's connection decides whether to continue.
		if (!atcManager.isConnectionUp()) {
			return false;
		}

		// The time is recorded before the database check, so a failed check or post also
		// suppresses the next attempt for thirty minutes.
		dbContext.setLastATCSentTime(System.currentTimeMillis());

		Graph graph = new Graph();
		Gson gson = new Gson();
		String[] agentTripplet = dbContext.getAgent().IAgent_getHostProcessAgentTriplet();
		// Because the left operand is already a String, the char '|' concatenates as text, giving
		// "a|b|c" from the three triplet elements.
		String sAgentTrippletCombined = agentTripplet[0] + "|" + agentTripplet[1] + '|' + agentTripplet[2];
		List<String> verticesToSend = new ArrayList<String>();
		DBMonInfoSchema dbInfo = dbContext.getDbInfoSchema();
		// The connection is opened only to prove reachability and is closed at once; the vertex
		// data comes from the schema and attributes.
		Connection conn = null;
		// only verifies that the database is reachable before updating the node
		try {
			conn = dbContext.initializeConnection();
		} catch (Exception e) {
			logger.error(DBMonMetricsContext.DBMON_MODULE,
					"Unable to connect to database " + dbInfo.getDatabaseType() + ":" + dbInfo.getHostName() + ":"
							+ dbInfo.getInstanceName()
							+ ". ATC node will not be updated.");
			logger.error(DBMonMetricsContext.DBMON_MODULE, "", e);
			return true;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(DBMonMetricsContext.DBMON_MODULE, "", e);
				}
			}
		}

		Vertex vertex = new Vertex();
		HashMap<String, Object> properties = new HashMap<String, Object>();
		String name = dbContext.getDbInfoSchema().getDatabaseType() + " @ " + dbInfo.getInstanceName();

		String hostname = dbInfo.getHostName();
		properties.put("hostname", hostname);
		// An unresolvable host yields an empty ipAddress rather than an exception.
		properties.put("ipAddress", resolveHostnameToIp(hostname, logger));

		properties.put("agent", sAgentTrippletCombined);
		properties.put("name", name);
		properties.put("type", dbContext.getDbInfoSchema().getDatabaseType());
		properties.put("layer", "INFRASTRUCTURE");
		if (dbContext.isDbTracesEnabled()) {
			properties.put("z_apm_events_enabled", Boolean.TRUE.toString());
			properties.put("z_apm_events_meta",
					"{\"label\":\"Database\",\"type\":\"DBT\", \"idAttribute\": \"Database Connection\"}");

		}
		// The same connection string becomes the vertex id below and the edge source for cluster
		// members, so these must stay identical.
		properties.put("Database Connection", getConnectionString(dbInfo));
		properties.put("Database Port", dbInfo.getPort());
		properties.put("Database Type", dbInfo.getDatabaseType());
		properties.put("Database Name", dbInfo.getInstanceName());
		properties.put("Database Host Name", hostname);

		for (DBMonAPMAttribute attribute : dbContext.getApmAttributes()) {
			if (attribute.getAttributeName().replace(" ", "").equalsIgnoreCase("hostname")) {
				if (hostname.equalsIgnoreCase("localhost") || hostname.equals("127.0.0.1")) {
					properties.put("hostname", attribute.getAttributeValue());
					properties.put("ipAddress", resolveHostnameToIp(attribute.getAttributeValue(),logger));
				} else {
					continue;
				}
			} else if (attribute.getAttributeName().startsWith("z_apm")) {
				properties.put(attribute.getAttributeName(), attribute.getAttributeValue());
			} else {
				properties.put("Database " + attribute.getAttributeName(), attribute.getAttributeValue());
			}
		}
		vertex.setAttributes(properties);
		vertex.setId(getConnectionString(dbInfo));
		verticesToSend.add(name);
		graph.putVertexInfo(vertex);

		if (dbContext.getDbDetailsSchema().isCluster()) {
			String masterId = getConnectionString(dbInfo);

			String slaveType = dbContext.getDbDetailsSchema().getSlaveDatabaseName();
			// if we still don't know what the cluster members are called,
			// just append instance to the master database type
			if (slaveType == null) {
				// For example, a type "X_DB" becomes "X_INSTANCE".
				slaveType = dbInfo.getDatabaseType().replace("_DB", "_INSTANCE");
			}

			for (Map.Entry<String, List<DBMonAPMAttribute>> slaveVertex : dbContext.getAPMClusterAttributes()
					.entrySet()) {
				vertex = new Vertex();
				properties = new HashMap<String, Object>();
				// If a member lacks "Host Name" or "Instance Name" attributes, these stay empty
				// and the id becomes "type::".
				String instanceName = "";
				String hostName = "";
				String instanceId = slaveVertex.getKey();
				List<DBMonAPMAttribute> attributes = slaveVertex.getValue();

				for (DBMonAPMAttribute attribute : attributes) {
					if (attribute.getAttributeName().equals("Host Name")) {
						hostName = attribute.getAttributeValue();
					} else if (attribute.getAttributeName().equals("Instance Name")) {
						instanceName = attribute.getAttributeValue();
					} else {
						properties.put("Database " + attribute.getAttributeName(), attribute.getAttributeValue());
					}
				}
				// Member ids use type:host:instance, without the port that the master id includes.
				String slaveId = slaveType + ":" + hostName + ":" + instanceName;
				String slaveName = slaveType + " @ " + instanceName;
				properties.put("hostname", hostName);
				properties.put("ipAddress", resolveHostnameToIp(hostName, logger));
				properties.put("agent", sAgentTrippletCombined);
				properties.put("type", slaveType);
				properties.put("layer", "INFRASTRUCTURE");
				properties.put("name", slaveName);
				properties.put("mastername", dbInfo.getInstanceName());
				// The map key of the cluster attributes is kept as the instance id.
				properties.put("instanceid", instanceId);
				properties.put("Database Type", slaveType);
				properties.put("Database Name", instanceName);
				properties.put("Database Host Name", hostName);

				vertex.setAttributes(properties);
				vertex.setId(slaveId);
				verticesToSend.add(slaveName);
				graph.putVertexInfo(vertex);

				Edge ed = new Edge();
				ed.setSource(masterId);
				ed.setTarget(slaveId);
				// 2 × 60 × 60 × 1000 = 7,200,000 milliseconds, two hours.
				ed.setTtl(2 * 60 * 60 * 1000L);
				graph.putEdgeInfo(ed);
			}
		}

		ApmData data = new ApmData(graph);
		String jsonData = gson.toJson(data);
		try {
			// A failed post is only logged, and the method still returns true.
			atcManager.postATCData("/apm/appmap/ats/graph/store", jsonData);
		} catch (Exception e) {
			logger.error(DBMonMetricsContext.DBMON_MODULE, "Failed to post ATC data: " + e.getMessage());
			logger.error(DBMonMetricsContext.DBMON_MODULE, "", e);
		}
		return true;
	}

	public String getConnectionString(DBMonInfoSchema dbInfo) {
		// Joins type, host, port and instance with colons.
		return dbInfo.getDatabaseType() + ":" + dbInfo.getHostName() + ":" + dbInfo.getPort() + ":"
				+ dbInfo.getInstanceName();
	}

	/**
	 * Returns the address text from InetAddress.getByName, or an empty string after logging when
	 * resolution fails.
	 */
	public String resolveHostnameToIp(String hostName, IModuleFeedbackChannel logger) {
		try {
			InetAddress intAdrs = InetAddress.getByName(hostName);
			return intAdrs.getHostAddress();
		} catch (UnknownHostException ex) {
			logger.error("Could not find host : " + hostName, ex);
		} catch (Exception ex) {
			logger.error("Exception resolving host :" + hostName, ex);
		}
		// the host could not be resolved, return empty string
		return "";
	}
}
