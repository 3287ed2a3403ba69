/*
 * The command-line client's and the JDBC driver's runs against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.clws.CLWClientService;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The example shop (example.shop.ShopApp) runs with the agent and reports to the stand-in; the clients log in to the
 * stand-in as the stand-in's default user, Admin with an empty password. The command-line client is started as its
 * users start it (java -jar, system properties user, password, host, port; the build's CLW jar, system property
 * standin.clwJar); the JDBC driver, which registers itself when its class is loaded, is used through DriverManager.
 */
public class WorkstationClientsTest {

	private static ServerStandIn sStandIn;
	private static AgentRun sApp;
	private static String sAgent;

	@BeforeClass
	public static void startTheShopWithItsAgent() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sApp = new AgentRun("ClientsAgent", sStandIn.getPort(), new String[0], new String[0], "example.shop.ShopApp", "-");
		sAgent = AgentRun.awaitAgent(sStandIn.getStore(), "ClientsAgent");
	}

	@AfterClass
	public static void stop() {
		if (sApp != null) {
			sApp.close();
		}
		sStandIn.close();
	}

	@Test(timeout = 120000)
	public void theCommandLineClientListsTheAgentRefusesAWrongPasswordAndReadsCommandsInteractively() throws Exception {
		List<String> output = new ArrayList<String>();
		assertEquals(0, clw("", null, output, "list", "agents", "matching", ".*ClientsAgent"));
		assertTrue(output.toString(), output.contains(sAgent));

		output.clear();
		assertEquals(-2, (byte) clw("wrong", null, output, "list", "agents", "matching", ".*"));
		assertTrue(output.toString(), output.stream().anyMatch(line -> line.startsWith("Unable to login")));

		output.clear();
		assertEquals(0, clw("", "help\nlist agents matching .*\nexit\nlist agents matching .*\n", output, "-i"));
		assertTrue(output.toString(), output.stream().anyMatch(line -> line.startsWith("list agents matching <regex>")));
		assertEquals(output.toString(), 1, output.stream().filter(sAgent::equals).count());
	}

	@Test(timeout = 120000)
	public void aJdbcQueryReturnsTheValuesTheAgentReported() throws Exception {
		sApp.send("2", "3");
		AgentRun.await("the orders' metrics", () -> AgentRun.responses(sStandIn.getStore(), sAgent, "Shop|price") >= 5);
		Class.forName("com.dorratra.introscope.jdbc.IntroscopeDriver");
		String url = "jdbc:introscope:net//Admin:@127.0.0.1:" + sStandIn.getPort();
		// another driver's URL: the driver answers null, so DriverManager goes on to the next driver
		assertNull(DriverManager.getDriver(url).connect("jdbc:postgresql://localhost/shop?password=", null));
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			ResultSet rows = statement.executeQuery("select * from metric_data where agent='.*\\|ClientsAgent'"
					+ " and metric='Shop\\|price:Responses Per Interval'");
			long responses = 0;
			while (rows.next()) {
				assertEquals(sAgent, rows.getString("Host") + "|" + rows.getString("Process") + "|" + rows.getString("AgentName"));
				assertEquals("Shop|price", rows.getString("Resource"));
				// the intended end of the row's period
				assertEquals(rows.getTimestamp("Actual_Start_Timestamp").getTime() + rows.getInt("Period") * 1000L,
						rows.getTimestamp("Intended_End_Timestamp").getTime());
				responses += rows.getLong("Value");
			}
			assertEquals(2 + 3, responses);
		}
	}

	/**
	 * A zip sent to the command-line client holds its files in a folder but no entry of the folder itself.
	 */
	@Test(timeout = 120000)
	public void theCommandLineClientUnpacksAZipWhoseFolderHasNoEntry() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("config/app.properties"));
			out.write("a=1\n".getBytes(StandardCharsets.UTF_8));
		}
		File folder = Files.createTempDirectory("clw").toFile();
		PostOffice postOffice = new PostOffice(new PostOfficeHub(TransportConfiguration.getDefaultServerConfigurationNoHttpTunneling(),
				new SystemOutFeedbackChannel("CLW client", SeverityLevel.WARN), new DefaultThreadFactory(true)), "CLWClient");
		try {
			new CLWClientService(postOffice).writeFile(new File(folder, "upload.zip").getPath(), zip.toByteArray(), "application/zip");
		} finally {
			postOffice.close();
		}
		assertEquals("a=1\n", new String(Files.readAllBytes(new File(folder, "config/app.properties").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Runs the command-line client's jar against the stand-in as user Admin with the password.
	 *
	 * @param input its standard input, or null
	 * @param output gets the lines it prints
	 * @return its exit code
	 */
	private static int clw(String password, String input, List<String> output, String... arguments)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser=Admin", "-Dpassword=" + password, "-Dhost=127.0.0.1", "-Dport=" + sStandIn.getPort(), "-jar",
				System.getProperty("standin.clwJar")));
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (input != null) {
			process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		}
		process.getOutputStream().close();
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("clw " + String.join(" ", arguments) + "> " + printed);
		assertTrue("the command-line client ended", process.waitFor(60, TimeUnit.SECONDS));
		for (String line : printed.split("\\R")) {
			if (!line.isEmpty() && !line.startsWith("log4j:")) {
				output.add(line);
			}
		}
		return process.exitValue();
	}
}
