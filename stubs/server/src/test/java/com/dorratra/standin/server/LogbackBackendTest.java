/*
 * The agent's log through logback, with CoreCommonService loaded, in a run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The example shop runs with the agent of the install layout, whose CoreCommon extension starts CoreCommonService: it
 * registers the logback feedback backend, which reads core/config/agent-logback-configuration.xml. The profile sends
 * the agent's log to the "logfile" appender in a log folder of the run's own; the agent's messages land in its
 * IntroscopeAgent.log.
 */
public class LogbackBackendTest {

	@Test(timeout = 150000)
	public void theAgentsLogGoesThroughLogbackToTheConfiguredFile() throws Exception {
		File logs = Files.createTempDirectory("agent-logs").toFile();
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.log.destination", "logfile");
		profile.setProperty("introscope.agent.log.directory", logs.getPath());
		File log = new File(logs, "IntroscopeAgent.log");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("LogAgent", standIn.getPort(), new String[0], profile, new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "LogAgent");
			AgentRun.await("the agent's log file", () -> read(log).contains("[INFO] [IntroscopeAgent"));
			String text = read(log);
			assertTrue(text, text.contains("LogAgent"));
		} finally {
			standIn.close();
		}
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
