package com.dorratra.introscope.autoprobe.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.api.CreateAutoProbeConnector;
import com.dorratra.introscope.api.instrument.JavaAgent;

import example.shop.ShopApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AutoProbe connector creator (CreateAutoProbeConnector, as its users start it) patches a JVM's class library.
 * This machine has no pre-9 JVM, whose lib/rt.jar the creator reads, so the test makes a JVM folder whose lib/rt.jar
 * holds the running JDK's own java/lang/ClassLoader.class. The connector jar it writes then takes the place of the
 * pre-9 boot class path entry: patched into java.base (--patch-module) of a JVM that runs the example application with
 * Agent.jar (as the build lays it out) on its boot class path and no -javaagent. The patched ClassLoader.defineClass
 * hands the example's classes to the connector, which checks the JVM against the library it was made from (found
 * through com.dorratra.autoprobe.prependToJVMRuntimePath) and starts AutoProbe; AutoProbe instruments the example from
 * the directives, and the instrumented calls run through the agent.
 */
public class AutoProbeConnectorCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theConnectorsClassLoaderHandsTheClassesItDefinesToAutoProbe() throws Exception {
		File jvm = tmp.newFolder("jvm");
		File runtime = classLibrary(new File(jvm, "lib/rt.jar"));
		File connector = new File(tmp.getRoot(), "out/Connector.jar");

		Result created = java("-cp", System.getProperty("java.class.path"), CreateAutoProbeConnector.class.getName(),
				"-jvm", jvm.getPath(), "-output", connector.getPath());
		assertEquals(created.output, 0, created.exitStatus);
		try (JarFile jar = new JarFile(connector)) {
			assertEquals("Test JVM", jar.getManifest().getMainAttributes().getValue("com-wily-Connector-JVM-Identity"));
		}

		File config = copy(agent("core/config"), tmp.newFolder("config"));
		File autoProbeLog = new File(tmp.getRoot(), "AutoProbe.log");
		append(new File(config, "IntroscopeAgent.profile"), "introscope.agent.extensions.directory=" + agent("core/ext")
				+ "\nintroscope.autoprobe.logfile=" + autoProbeLog + "\n");
		Result run = java("--patch-module", "java.base=" + connector, "--add-reads", "java.base=ALL-UNNAMED",
				"-Xbootclasspath/a:" + agent("Agent.jar"), "-Dcom.dorratra.autoprobe.prependToJVMRuntimePath=" + runtime,
				"-Dcom.dorratra.introscope.agentProfile=" + new File(config, "IntroscopeAgent.profile"),
				// 15 orders (3 s): the agent starts with the first class defined and writes the AutoProbe log through its
				// queue, whose thread the JVM's end does not wait for
				"-cp", location(ShopApp.class), ShopApp.class.getName(), "15");
		assertEquals(run.output, 0, run.exitStatus);
		assertTrue(run.output, run.output.contains("order 3: 303"));
		assertFalse(run.output, run.output.contains("NullPointerException"));
		String log = new String(Files.readAllBytes(autoProbeLog.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.matches("(?s).*Shop\\.checkout:\\d+ +inserted method tracer object allocation: "
				+ "com/dorratra/introscope/agent/trace/hc2/BlamePointTracer.*"));
	}

	/** A class library made of the running JDK's java.lang.ClassLoader, in a jar whose manifest names its maker. */
	private static File classLibrary(File jar) throws Exception {
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Created-By", "Test JVM");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream classLoader = Object.class.getResourceAsStream("/java/lang/ClassLoader.class")) {
			out.putNextEntry(new JarEntry("java/lang/ClassLoader.class"));
			out.write(classLoader.readAllBytes());
			out.closeEntry();
		}
		return jar;
	}

	private static final class Result {
		final int exitStatus;
		final String output;

		Result(int exitStatus, String output) {
			this.exitStatus = exitStatus;
			this.output = output;
		}
	}

	private static Result java(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
		return new Result(process.exitValue(), out);
	}

	private static File agent(String path) throws Exception {
		return new File(new File(new File(location(JavaAgent.class)).getParentFile(), "agent"), path);
	}

	private static String location(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	private static void append(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static File copy(File from, File to) throws Exception {
		try (Stream<Path> paths = Files.list(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.toPath().resolve(path.getFileName()));
			}
		}
		return to;
	}
}
