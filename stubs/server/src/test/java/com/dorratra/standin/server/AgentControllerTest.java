/*
 * The agent controller bundle (040's AccService, 042's AccCtrlManagementService) with the controller's
 * stand-in (com.dorratra.standin.controller).
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The example application's agent loads the agent controller bundle (introscope.agent.extensions.bundles.mode
 * controlled): its controller management service launches the controller (the stand-in's acc-controller.jar, in a
 * controller folder of the test's, com.ca.apm.acc.service.controller.home) on the configured port, and its
 * registration service registers the agent there, then sends its heartbeat (after introscope.agent.acc.heartbeat, one
 * minute). The controller prints what it receives into its console output, output.log in its folder.
 */
public class AgentControllerTest {

	@Test(timeout = 240000)
	public void theLaunchedControllerSeesTheAgentsRegistrationThenItsHeartbeat() throws Exception {
		Path controller = Files.createTempDirectory("acc-controller");
		Files.createDirectories(controller.resolve("lib"));
		Files.copy(new File(System.getProperty("standin.accController"), "lib/acc-controller.jar").toPath(),
				controller.resolve("lib/acc-controller.jar"));
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.extensions.bundles.mode", "controlled");
		profile.setProperty("introscope.agent.acc.port", String.valueOf(port));
		profile.setProperty("introscope.agent.acc.controller.agentDiscovery.port", String.valueOf(port));
		profile.setProperty("introscope.agent.acc.controller.configurationServer.url", "http://127.0.0.1:" + standIn.getPort());
		profile.setProperty("introscope.agent.acc.controller.estimated.start.duration", "1000");
		profile.setProperty("introscope.agent.acc.controller.watcher.interval", "2000");
		profile.setProperty("acc.controller.parent.process.watcher.interval", "1000");
		profile.setProperty("introscope.agent.acc.poll", "2000");
		profile.setProperty("introscope.agent.acc.heartbeat", "1");
		// the controller's log folder
		profile.setProperty("introscope.agent.log.directory", "../../logs");
		try (AgentRun app = new AgentRun("AccAgent", standIn.getPort(), new String[0], profile,
				new String[] { "-Dcom.ca.apm.acc.service.controller.home=" + controller }, "example.shop.ShopApp", "-")) {
			File output = controller.resolve("output.log").toFile();
			AgentRun.await("the agent's registration", () -> find(output, "registration ") != null);
			String registration = find(output, "registration ");
			assertTrue(registration, registration.contains("\"acc.agent.collector.port\":\"" + standIn.getPort() + "\""));
			long registered = System.currentTimeMillis();
			ExampleHost.await("the agent's heartbeat", () -> find(output, "heartbeat ") != null);
			assertTrue(System.currentTimeMillis() - registered > 45000);
			String heartbeat = find(output, "heartbeat ");
			assertTrue(heartbeat, heartbeat.contains("\"acc.agent.name\":\"AccAgent\""));
		} finally {
			standIn.close();
		}
	}

	/**
	 * @return the first line of the file that starts with the text, or null
	 */
	private static String find(File file, String start) {
		List<String> lines;
		try {
			lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
		} catch (IOException e) {
			return null;
		}
		return lines.stream().filter(line -> line.startsWith(start)).findFirst().orElse(null);
	}
}
