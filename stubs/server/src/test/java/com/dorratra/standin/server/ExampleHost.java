/*
 * An example host application (stubs/server/src/main/java/example) run under the agent of the built install layout.
 */
package com.dorratra.standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts an example application with -javaagent: the agent's jar and extensions are the layout's (system property
 * standin.agentHome), its configuration a copy of the layout's in a folder of its own, under the given agent name, with the
 * given directive files added to introscope.autoprobe.directivesFile and the given properties, reporting to the
 * stand-in's port. The application's class path is the example classes and the jars of its host's folder (system
 * properties standin.exampleClasses and standin.hosts). The application prints "listening on <port>" once it serves.
 */
final class ExampleHost implements AutoCloseable {

	static final long kTimeoutMillis = 120000;

	private static final Pattern kListening = Pattern.compile("listening on (\\d+)");

	private final Process fProcess;

	private final List<String> fLines = new ArrayList<String>();

	private final String fAgentName;

	ExampleHost(String agentName, int standInPort, String host, String mainClass, String[] directives,
			Map<String, String> properties) throws IOException {
		this(agentName, standInPort, host, mainClass, directives, properties, new String[0], new java.util.HashMap<String, String>());
	}

	/**
	 * @param jvmArguments the application JVM's arguments before the main class
	 * @param environment variables added to the application's environment
	 */
	ExampleHost(String agentName, int standInPort, String host, String mainClass, String[] directives,
			Map<String, String> properties, String[] jvmArguments, Map<String, String> environment) throws IOException {
		fAgentName = agentName;
		File agentHome = new File(System.getProperty("standin.agentHome"));
		File run = Files.createTempDirectory("agent-" + agentName).toFile();
		File config = new File(run, "core/config");
		config.mkdirs();
		new File(run, "logs").mkdirs();
		AgentRun.copy(new File(agentHome, "core/config").toPath(), config.toPath());
		Properties profile = new Properties();
		File profileFile = new File(config, "IntroscopeAgent.profile");
		try (InputStream in = new FileInputStream(profileFile)) {
			profile.load(in);
		}
		profile.setProperty("introscope.agent.agentName", agentName);
		profile.setProperty("introscope.agent.extensions.directory", new File(agentHome, "core/ext").getAbsolutePath());
		profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT", "127.0.0.1");
		profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT", String.valueOf(standInPort));
		profile.setProperty("introscope.autoprobe.directivesFile",
				profile.getProperty("introscope.autoprobe.directivesFile") + "," + String.join(",", directives));
		profile.putAll(properties);
		try (OutputStream out = new FileOutputStream(profileFile)) {
			profile.store(out, "example host " + mainClass);
		}
		StringBuilder classPath = new StringBuilder(System.getProperty("standin.exampleClasses"));
		for (File jar : new File(System.getProperty("standin.hosts"), host).listFiles()) {
			classPath.append(File.pathSeparator).append(jar.getPath());
		}
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + new File(agentHome, "Agent.jar"),
				"-Dcom.dorratra.introscope.agentProfile=" + profileFile.getAbsolutePath()));
		command.addAll(Arrays.asList(jvmArguments));
		command.addAll(Arrays.asList("-cp", classPath.toString(), mainClass));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(environment);
		fProcess = builder.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(fProcess.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = lines.readLine(); line != null; line = lines.readLine()) {
					System.out.println(agentName + "> " + line);
					synchronized (fLines) {
						fLines.add(line);
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		}, agentName + " output");
		reader.setDaemon(true);
		reader.start();
	}

	String getAgentName() {
		return fAgentName;
	}

	/**
	 * @return the port the application listens on, once it does
	 */
	int awaitPort() throws InterruptedException {
		int[] port = { -1 };
		await(fAgentName + " listening", () -> {
			synchronized (fLines) {
				for (String line : fLines) {
					Matcher matcher = kListening.matcher(line);
					if (matcher.find()) {
						port[0] = Integer.parseInt(matcher.group(1));
						return true;
					}
				}
			}
			if (!fProcess.isAlive()) {
				throw new AssertionError(fAgentName + " ended with " + fProcess.exitValue());
			}
			return false;
		});
		return port[0];
	}

	/**
	 * @return the name the stand-in knows the agent by, once it has connected
	 */
	String awaitAgent(AgentDataStore store) throws InterruptedException {
		String[] agent = { null };
		await(fAgentName + " connected", () -> {
			for (String name : store.getAgentNames()) {
				if (name.endsWith("|" + fAgentName)) {
					agent[0] = name;
					return true;
				}
			}
			return false;
		});
		return agent[0];
	}

	/**
	 * @return the number of lines the application printed that hold the text
	 */
	int count(String text) {
		synchronized (fLines) {
			return (int) fLines.stream().filter(line -> line.contains(text)).count();
		}
	}

	public void close() {
		fProcess.destroyForcibly();
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + kTimeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	static double total(AgentDataStore store, String agent, String metric) {
		AgentDataStore.MetricTotals totals = store.getMetric(agent, metric);
		return totals == null ? 0 : totals.getValueSum();
	}

	/**
	 * An HTTP GET: the response's headers (the status line under null) and its body under "".
	 */
	static Map<String, String> get(String url, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		Map<String, String> response = new java.util.HashMap<String, String>();
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				response.put(header.getKey() == null ? null : header.getKey().toLowerCase(), String.join(",", header.getValue()));
			}
			response.put("", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return response;
	}
}
