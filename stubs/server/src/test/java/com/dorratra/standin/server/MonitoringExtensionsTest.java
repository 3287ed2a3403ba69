/*
 * The JMX polling, database monitoring and SNMP bridge extensions' runs against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * One agent run of the example application example.monitoring.JmxPollingApp, whose agent has the SNMP bridge and
 * database monitoring extensions of the layout (core/ext-optional/SNMPCollector.jar, copied into the run's extensions,
 * and core/ext/DBMonitor.jar):
 * <ul>
 * <li>the application's MBean, polled by the agent's JMX client locally and through RMI on loopback as a YAML module
 * says, reaches the stand-in with the value the MBean holds;</li>
 * <li>Debian's snmpd, started here on a loopback port and named in snmpcollector.hostlist, is polled for
 * core/config/oids.txt's OIDs: the values it reports arrive as metrics under its sysName; a trap sent to the bridge's
 * receiver is counted and its text reported;</li>
 * <li>the PostgreSQL and MariaDB that .ci/hosts starts (core/bundle.properties) are monitored by the queries of
 * core/config/postgresql.json and mariadb.json: the values the databases report arrive as metrics, also where another
 * PostgreSQL profile listed first has an empty port.</li>
 * </ul>
 */
public class MonitoringExtensionsTest {

	private static ServerStandIn sStandIn;
	private static Process sSnmpd;
	private static int sTrapPort;
	private static AgentRun sApp;
	private static String sAgent;

	@BeforeClass
	public static void startAppWithAgent() throws Exception {
		File module = File.createTempFile("orders", ".yaml");
		Files.write(module.toPath(), ("configElements:\n"
				+ "  - objectName: \"example:type=Orders\"\n"
				+ "    attribute: Count\n"
				+ "    metricName: \"{rootNode}|Orders:Count\"\n"
				+ "    metricType: INTEGER_COUNTER\n").getBytes(StandardCharsets.UTF_8));
		int snmpPort = freeUdpPort();
		sTrapPort = freeUdpPort();
		File snmpdConf = File.createTempFile("snmpd", ".conf");
		Files.write(snmpdConf.toPath(), ("agentAddress udp:127.0.0.1:" + snmpPort + "\nrocommunity public 127.0.0.1\n"
				+ "sysName lab-router\nsysLocation Rack 7\nsysServices 72\n").getBytes(StandardCharsets.UTF_8));
		sSnmpd = new ProcessBuilder(new File("/usr/sbin/snmpd").exists() ? "/usr/sbin/snmpd" : "snmpd", "-f", "-Lo", "-C",
				"-c", snmpdConf.getPath()).inheritIO().start();
		// a PostgreSQL profile with an empty port before the layout's own, which is monitored all the same
		String bundle = new String(Files.readAllBytes(new File(System.getProperty("standin.agentHome"), "core/bundle.properties")
				.toPath()), StandardCharsets.UTF_8).replace("postgresql.profiles=local", "postgresql.profiles=blank,local")
				+ "introscope.agent.dbmonitor.postgresql.profiles.blank.hostName=127.0.0.1\n"
				+ "introscope.agent.dbmonitor.postgresql.profiles.blank.port=\n"
				+ "introscope.agent.dbmonitor.postgresql.profiles.blank.instanceName=blank\n";
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sApp = new AgentRun("MonitoringAgent", sStandIn.getPort(), new String[] { "SNMPCollector.jar", "../bundle.properties=" + bundle },
				new String[] { "-Dsnmpcollector.hostlist=lab", "-Dsnmpcollector.lab.port=" + snmpPort,
						"-Dsnmpcollector.interval=2", "-Dsnmpcollector.trap.host=127.0.0.1",
						"-Dsnmpcollector.trap.port=" + sTrapPort },
				"example.monitoring.JmxPollingApp", module.getPath());
		sAgent = AgentRun.awaitAgent(sStandIn.getStore(), "MonitoringAgent");
	}

	@AfterClass
	public static void stop() {
		if (sApp != null) {
			sApp.close();
		}
		if (sSnmpd != null) {
			sSnmpd.destroy();
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
	}

	@Test(timeout = 120000)
	public void polledMBeanAttributesAreMetricsLocallyAndThroughRmi() throws Exception {
		sApp.send("orders 42");
		AgentRun.await("the MBean's metrics", () -> "42".equals(value("JMX|Local|Orders:Count"))
				&& "42".equals(value("JMX|Remote|Orders:Count")));
	}

	@Test(timeout = 120000)
	public void snmpdsOidsAreMetricsAndTrapsAreCounted() throws Exception {
		AgentRun.await("snmpd's metrics", () -> value("SNMP|lab-router|System:Services") != null
				&& value("SNMP|lab-router|System:Location") != null && value("SNMP|lab-router|System:UpTime") != null);
		assertEquals("72", value("SNMP|lab-router|System:Services"));
		// the bridge's start went through: its connection manager waited for the agent's server connection
		assertEquals(0, sApp.count("\tat com.dorratra.introscope.agent.snmp."));
		// its configuration and graph.json's graph of the host are posted to the stand-in
		assertEquals(0, sApp.count("Failed to serialize ATC Graph string") + sApp.count("RemoteHttpCallClient.doPost()")
				+ sApp.count("Failed to POST") + sApp.count("Error in connection observer"));
		assertEquals("Rack 7", value("SNMP|lab-router|System:Location"));

		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + sTrapPort), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			PDU trap = new PDU();
			trap.setType(PDU.TRAP);
			trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.linkDown));
			snmp.send(trap, target);
		} finally {
			snmp.close();
		}
		AgentRun.await("the trap's metrics", () -> value("SNMP Traps|127.0.0.1:Last Trap") != null);
		assertEquals(1, (int) sStandIn.getStore().getMetric(sAgent, "SNMP Traps|127.0.0.1:Traps Received").getValueSum());
	}

	@Test(timeout = 120000)
	public void databasesAreMonitoredByTheirSchemasQueries() throws Exception {
		String postgres;
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "dbmon", "");
				ResultSet rs = db.createStatement().executeQuery("SHOW max_connections")) {
			rs.next();
			postgres = rs.getString(1);
		}
		String mariadb;
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/information_schema", "dbmon", "");
				ResultSet rs = db.createStatement().executeQuery("SELECT @@max_connections")) {
			rs.next();
			mariadb = rs.getString(1);
		}
		String postgresRoot = "PostgreSQL Databases|127.0.0.1|postgres";
		String mariadbRoot = "Mariadb Databases|127.0.0.1|information_schema";
		AgentRun.await("the databases' metrics", () -> value(postgresRoot + "|Connections:Max Connections") != null
				&& value(mariadbRoot + "|Variables:Max Connections") != null);
		assertEquals("1", value(postgresRoot + ":Availability"));
		assertEquals(postgres, value(postgresRoot + "|Connections:Max Connections"));
		AgentRun.await("the postgres database's metrics", () -> value(postgresRoot + "|Databases|postgres:Backends") != null);
		assertEquals("1", value(mariadbRoot + ":Availability"));
		assertEquals(mariadb, value(mariadbRoot + "|Variables:Max Connections"));
		assertEquals("3306", value(mariadbRoot + "|Variables:Port"));
	}

	private static String value(String metric) {
		AgentDataStore.MetricTotals totals = sStandIn.getStore().getMetric(sAgent, metric);
		return totals == null ? null : totals.getLastValue();
	}

	private static int freeUdpPort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
