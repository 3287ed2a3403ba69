/*
 * ProbeBuilder's offline instrumentation, run through the agent against the server's stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.AgentReportsToStandInTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.api.IntroscopeProbeBuilder;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * ProbeBuilder (IntroscopeProbeBuilder, as its users start it) instruments a jar of the example application's classes
 * from a directive file the test writes, with the tracer mappings of the agent's tracers.pbd; the instrumented
 * application then runs with the agent, whose own directives no longer name the example, and the traced method's
 * metrics reach the stand-in through the agent's tracer. A directive file that does not parse fails the run with exit
 * status 1.
 */
public class ProbeBuilderReportsThroughTheAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 240000)
	public void theInstrumentedJarReportsItsTracedMethodThroughTheAgent() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		File config = new File(agentHome, "core/config");
		File shopJar = jar(new File(System.getProperty("standin.appClassPath")), "example/shop", tmp.newFile("shop.jar"));
		File directives = write(tmp.newFile("offline.pbd"),
				"TraceOneMethodOfClass: example.shop.Shop checkout BlamePointTracer \"Offline|checkout\"\n");
		File instrumented = new File(tmp.getRoot(), "out/shop.jar");
		// ProbeBuilder writes its log beside the instrumented copy, named after the original
		File log = new File(tmp.getRoot(), "out/shop.jar.probebuilder.log");

		Result bad = java(null, "-cp", System.getProperty("java.class.path"), IntroscopeProbeBuilder.class.getName(),
				"-directives", write(tmp.newFile("bad.pbd"), "TraceOneMethodOfClass: example.shop.Shop\n").getPath(),
				"-srcjar", shopJar.getPath(), "-destjar", new File(tmp.getRoot(), "bad/shop.jar").getPath());
		assertEquals(bad.output, 1, bad.exitStatus);
		assertTrue(bad.output, bad.output.contains("bad.pbd"));

		Result built = java(null, "-cp", System.getProperty("java.class.path"), IntroscopeProbeBuilder.class.getName(),
				"-directives", new File(config, "tracers.pbd") + "," + directives, "-srcjar", shopJar.getPath(),
				"-destjar", instrumented.getPath());
		assertEquals(built.output, 0, built.exitStatus);
		String summary = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(summary, summary.matches("(?s).*Total Classes Modified: +1\\s.*Total Number Of Errors: +0\\s.*"));

		// the agent's own directives leave the example alone: only ProbeBuilder's probes trace it
		File profile = new File(copy(config, tmp.newFolder("config")), "IntroscopeAgent.profile");
		append(profile, "introscope.autoprobe.directivesFile=tracers.pbd\n"
				+ "introscope.agent.extensions.directory=" + new File(agentHome, "core/ext") + "\n"
				+ "introscope.autoprobe.logfile=" + new File(tmp.getRoot(), "AutoProbe.log") + "\n");
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		Process app = startWithAgent(agentHome, profile, standIn, tmp.newFile("app.out"), instrumented.getPath(),
				"example.shop.ShopApp", "-");
		try {
			AgentDataStore store = standIn.getStore();
			await("the agent", () -> store.getAgentNames().size() == 1);
			String agent = store.getAgentNames().get(0);
			Writer orders = new OutputStreamWriter(app.getOutputStream(), StandardCharsets.UTF_8);
			orders.write("1\n2\n3\n");
			orders.flush();
			await("the orders' metric", () -> total(store, agent, "Offline|checkout:Responses Per Interval") >= 3);
			assertEquals(3, total(store, agent, "Offline|checkout:Responses Per Interval"), 0);
		} finally {
			app.destroyForcibly();
			standIn.close();
		}
	}

	/** An archive inside the jar that does not open is copied into the instrumented jar unchanged, not emptied. */
	@Test(timeout = 120000)
	public void aNestedArchiveThatDoesNotOpenIsCopiedUnchanged() throws Exception {
		File agentHome = new File(System.getProperty("standin.agentHome"));
		File source = tmp.newFile("nested.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(source))) {
			out.putNextEntry(new JarEntry("lib/notes.jar"));
			out.write("not an archive\n".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		File instrumented = new File(tmp.getRoot(), "out/nested.jar");
		Result built = java(null, "-cp", System.getProperty("java.class.path"), IntroscopeProbeBuilder.class.getName(),
				"-directives", new File(agentHome, "core/config/tracers.pbd").getPath(), "-srcjar", source.getPath(),
				"-destjar", instrumented.getPath());
		assertEquals(built.output, 0, built.exitStatus);
		try (JarFile out = new JarFile(instrumented)) {
			assertEquals("not an archive\n",
					new String(out.getInputStream(out.getEntry("lib/notes.jar")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static double total(AgentDataStore store, String agent, String metric) {
		AgentDataStore.MetricTotals totals = store.getMetric(agent, metric);
		return totals == null ? 0 : totals.getValueSum();
	}

	private static final class Result {
		final int exitStatus;
		final String output;

		Result(int exitStatus, String output) {
			this.exitStatus = exitStatus;
			this.output = output;
		}
	}

	/** Starts the application's main class with the agent of agentHome and the given profile, reporting to the stand-in. */
	static Process startWithAgent(File agentHome, File profile, ServerStandIn standIn, File output, String classPath,
			String... main) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + new File(agentHome, "Agent.jar"),
				"-Dcom.dorratra.introscope.agentProfile=" + profile,
				"-Dintroscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=127.0.0.1",
				"-Dintroscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=" + standIn.getPort(), "-cp", classPath));
		command.addAll(Arrays.asList(main));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	static Result java(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
		return new Result(process.exitValue(), out);
	}

	/** A jar of the class files under root/folder. */
	private static File jar(File root, String folder, File jar) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> files = Files.walk(new File(root, folder).toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(root.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
		return jar;
	}

	static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static void append(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static File copy(File from, File to) throws Exception {
		try (Stream<Path> paths = Files.list(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.toPath().resolve(path.getFileName()));
			}
		}
		return to;
	}
}
