/*
 * The Spring Boot application naming extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The example Spring Boot application (example.springboot.BootApp, spring.application.name "orders", active profile
 * "eu") runs with the agent and the naming extension (core/ext-optional/SpringBoot.jar added to the run's extensions);
 * the agent waits for the name (introscope.agent.application.name.maxConnectionDelayInSeconds) that the extension
 * reads from the application's Env endpoint over JMX, and the application's requests reach the stand-in under it.
 */
public class SpringBootNamingTest {

	@Test(timeout = 150000)
	public void theApplicationIsNamedFromItsProperties() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		Path ext = Files.createTempDirectory("springboot-ext");
		for (File file : new File(agentHome, "core/ext").listFiles()) {
			Files.copy(file.toPath(), ext.resolve(file.getName()));
		}
		Files.copy(new File(agentHome, "core/ext-optional/SpringBoot.jar").toPath(), ext.resolve("SpringBoot.jar"));
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("introscope.agent.extensions.directory", ext.toString());
		properties.put("introscope.agent.application.name.maxConnectionDelayInSeconds", "60");
		properties.put("introscope.agent.application.name.lookupDelayInSeconds", "2");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ExampleHost boot = new ExampleHost("SpringBootAgent", standIn.getPort(), "springboot", "example.springboot.BootApp",
						new String[] { "servlet.pbd", "springboot.pbd" }, properties,
						new String[] { "-Dspring.config.location=classpath:/example/springboot/",
								"-Dorg.springframework.boot.logging.LoggingSystem=none" }, new HashMap<String, String>())) {
			String url = "http://127.0.0.1:" + boot.awaitPort() + "/actuator/health";
			String agent = boot.awaitAgent(standIn.getStore());
			assertEquals("{\"status\":\"UP\"}", ExampleHost.get(url).get(""));
			ExampleHost.await("the application's frontend", () -> standIn.getStore().getMetricNames(agent).stream()
					.anyMatch(name -> name.startsWith("Frontends|Apps|orders-eu|") && name.endsWith(":Responses Per Interval")));
			assertTrue(standIn.getStore().getMetricNames(agent).stream().noneMatch(name -> name.startsWith("Frontends|Apps|")
					&& !name.startsWith("Frontends|Apps|orders-eu")));
		} finally {
			standIn.close();
		}
	}
}
