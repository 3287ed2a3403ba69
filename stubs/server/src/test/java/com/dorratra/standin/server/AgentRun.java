/*
 * Test support for the agent extensions' runs against the server's stand-in.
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
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * One example application run with the agent of the built install layout (system property standin.agentHome),
 * copied into a run folder of its own whose profile lists the given directive files after the default ones, names
 * the agent and points it at the stand-in's port. The application reads its work from standard input
 * ({@link #send}); what it prints is kept ({@link #count}) and echoed.
 */
final class AgentRun implements AutoCloseable {

	static final long kTimeoutMillis = 90000;

	private final Path fHome;
	private final Process fProcess;
	private final Writer fInput;
	private final List<String> fLines = new ArrayList<String>();

	/**
	 * @param name the agent's name, and the run folder's
	 * @param port the stand-in's port
	 * @param directives directive files: the layout's, or files whose contents are given as "name.pbd=lines" (other
	 *            configuration files given so, such as "features.json=...", are written into core/config only); or files
	 *            of the layout's core/ext-optional (name.jar, name.so), copied into core/ext
	 * @param jvmArguments the application JVM's arguments before the main class
	 * @param mainClass the example application
	 * @param arguments its arguments
	 */
	AgentRun(String name, int port, String[] directives, String[] jvmArguments, String mainClass, String... arguments)
			throws IOException {
		this(name, port, directives, new Properties(), jvmArguments, mainClass, arguments);
	}

	/**
	 * @param properties profile properties set in the run folder's profile
	 */
	AgentRun(String name, int port, String[] directives, Properties properties, String[] jvmArguments, String mainClass,
			String... arguments) throws IOException {
		Path home = Files.createTempDirectory("agent-" + name);
		fHome = home;
		copy(new File(System.getProperty("standin.agentHome")).toPath(), home);
		File config = home.resolve("core/config").toFile();
		Properties profile = new Properties();
		try (InputStream in = new FileInputStream(new File(config, "IntroscopeAgent.profile"))) {
			profile.load(in);
		}
		StringBuilder files = new StringBuilder(profile.getProperty("introscope.autoprobe.directivesFile"));
		for (String directive : directives) {
			if (directive.endsWith(".jar") || directive.endsWith(".so")) {
				Files.copy(home.resolve("core/ext-optional/" + directive), home.resolve("core/ext/" + directive));
				continue;
			}
			int contents = directive.indexOf('=');
			if (contents > 0) {
				Files.write(new File(config, directive.substring(0, contents)).toPath(),
						directive.substring(contents + 1).getBytes(StandardCharsets.UTF_8));
				directive = directive.substring(0, contents);
			}
			if (directive.endsWith(".pbd") || directive.endsWith(".pbl")) {
				files.append(',').append(directive);
			}
		}
		profile.setProperty("introscope.autoprobe.directivesFile", files.toString());
		profile.setProperty("introscope.agent.agentName", name);
		profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT", "127.0.0.1");
		profile.setProperty("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT", String.valueOf(port));
		profile.putAll(properties);
		try (OutputStream out = new FileOutputStream(new File(config, "IntroscopeAgent.profile"))) {
			profile.store(out, null);
		}
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-javaagent:" + home.resolve("Agent.jar"));
		// as README's start names it (the agent controller service finds the agent's folders from it)
		command.add("-Dcom.dorratra.introscope.agentProfile=" + new File(config, "IntroscopeAgent.profile").getAbsolutePath());
		command.addAll(Arrays.asList(jvmArguments));
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add(mainClass);
		command.addAll(Arrays.asList(arguments));
		fProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
		fInput = new OutputStreamWriter(fProcess.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(fProcess.getInputStream(),
					StandardCharsets.UTF_8))) {
				for (String line = lines.readLine(); line != null; line = lines.readLine()) {
					System.out.println(name + "> " + line);
					synchronized (fLines) {
						fLines.add(line);
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		}, name + " output");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Copies the folder's files into the other folder, in the same layout.
	 */
	static void copy(Path layout, Path home) throws IOException {
		try (Stream<Path> files = Files.walk(layout)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = home.resolve(layout.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * @return the run folder (the copy of the agent's layout)
	 */
	Path home() {
		return fHome;
	}

	/**
	 * Gives the application lines of work on its standard input.
	 */
	void send(String... lines) throws IOException {
		for (String line : lines) {
			fInput.write(line + "\n");
		}
		fInput.flush();
	}

	/**
	 * @return the number of lines the application printed that start with the text
	 */
	int count(String start) {
		synchronized (fLines) {
			return (int) fLines.stream().filter(line -> line.startsWith(start)).count();
		}
	}

	/**
	 * @return the number of lines the application (or its agent) printed that hold the text
	 */
	int countHolding(String text) {
		synchronized (fLines) {
			return (int) fLines.stream().filter(line -> line.contains(text)).count();
		}
	}

	/**
	 * @return the first line the application printed that starts with the text, without it, or null
	 */
	String find(String start) {
		synchronized (fLines) {
			return fLines.stream().filter(line -> line.startsWith(start)).map(line -> line.substring(start.length()))
					.findFirst().orElse(null);
		}
	}

	public void close() {
		fProcess.destroyForcibly();
	}

	/**
	 * @return the full name of the connected agent whose name ends with the given one, once it reported metrics
	 */
	static String awaitAgent(AgentDataStore store, String name) throws InterruptedException {
		String[] agent = new String[1];
		await("agent " + name, () -> {
			for (String connected : store.getAgentNames()) {
				if (connected.endsWith("|" + name) && !store.getMetricNames(connected).isEmpty()) {
					agent[0] = connected;
					return true;
				}
			}
			return false;
		});
		return agent[0];
	}

	/**
	 * @return the responses the stand-in received for the resource's metric, summed over the timeslices
	 */
	static double responses(AgentDataStore store, String agent, String resource) {
		AgentDataStore.MetricTotals totals = store.getMetric(agent, resource + ":Responses Per Interval");
		return totals == null ? 0 : totals.getValueSum();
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
}
