/*
 * Starts the agent in separate JVMs, in each of the ways the tests cover, and checks their output
 * and the AutoProbe log they leave. Every start goes through java, which runs the launcher under
 * the current java.home, merges stderr into stdout, reads all of it, and fails unless the process
 * ends within 60 s. agent resolves paths under the agent folder next to JavaAgent's code location.
 * profile copies core/config into a temporary folder and appends the extensions directory and the
 * log path, so each run writes its AutoProbe log to one file in the test folder, which is then
 * searched with kInstrumented.
 */
package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertTrue;

import example.shop.ShopApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's starts, each in a JVM of its own as its users start it, with the agent installed as
 * the build lays it out (target/agent) and the example application (stubs' example.shop) as the
 * host: -javaagent:Agent.jar, the attach to a running JVM by AgentCommand, 017's agent launcher
 * (which validates an update first), 098's JavaAgentLauncher as a bootstrap launcher calls it and
 * MiniJavaAgent; then the version printers. The agent instruments the host from the directives of
 * core/config (example.pbd: Shop.checkout and Shop.price with BlamePointTracer). The example runs 15 orders (3 s),
 * so that the AutoProbe log, which the agent writes through its queue, holds the instrumentation lines before the
 * JVM ends.
 */
public class AgentStartsTest {

	/**
	 * Matches a line saying that Shop.checkout, at some line number, got a BlamePointTracer
	 * allocation. One or more spaces may come before "inserted".
	 */
	private static final Pattern kInstrumented = Pattern.compile("Shop\\.checkout:\\d+ +inserted method tracer object "
			+ "allocation: com/dorratra/introscope/agent/trace/hc2/BlamePointTracer");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void premainInstrumentsTheExampleFromItsDirectives() throws Exception {
		File profile = profile();
		// Runs 15 orders. The line for order 3 shows that the application itself ran while
		// instrumented.
		String out = java(null, "-javaagent:" + agent("Agent.jar"), "-Dcom.dorratra.introscope.agentProfile=" + profile,
				"-cp", location(ShopApp.class), ShopApp.class.getName(), "15");
		assertTrue(out, out.contains("order 3: 303"));
		assertTrue(read(autoProbeLog()), kInstrumented.matcher(read(autoProbeLog())).find());
	}

	@Test
	public void agentCommandAttachesTheAgentToARunningJvm() throws Exception {
		File appOut = tmp.newFile("app.out");
		// The application gets a long run (300 orders) and writes its output to a file, so the
		// test can poll that file while the JVM is alive.
		Process app = new ProcessBuilder(javaCommand("-cp", location(ShopApp.class), ShopApp.class.getName(), "300"))
				.redirectErrorStream(true).redirectOutput(appOut).start();
		try {
			// Waits for the first order so the target JVM is running before the attach. waitFor
			// gives up silently after about 30 s, which leaves the asserts to fail.
			waitFor(appOut, "order 1:");
			// AgentCommand runs from Agent.jar. It gets the target's process id, the jar to load
			// and the profile from system properties.
			String out = java(null, "-Dcom.dorratra.introscope.agentAttach=true",
					"-Dcom.dorratra.introscope.virtualMachineId=" + app.pid(),
					"-Dcom.dorratra.introscope.agentLocation=" + agent("Agent.jar"),
					"-Dcom.dorratra.introscope.agentProfile=" + profile(), "-cp", agent("Agent.jar").getPath(),
					AgentCommand.class.getName());
			assertTrue(out, out.contains("Agent Attaching Completed Successfully"));
			// agentmain starts the agent; its continuous retransformer picks the loaded Shop class
			// out (DGRuntimeClass/DGRuntimeMethod) and AutoProbe instruments it
			waitFor(autoProbeLog(), "Shop.checkout");
			assertTrue(read(autoProbeLog()), kInstrumented.matcher(read(autoProbeLog())).find());
			assertTrue(read(appOut), read(appOut).contains("CA APM: Initiated Java Agent"));
		} finally {
			// Ends the long-running application whether or not the asserts pass.
			app.destroy();
		}
	}

	@Test
	public void agentLauncherValidatesAnUpdateThenStartsTheAgentFromTheNewCore() throws Exception {
		// Works on a copy of the installed agent folder, since the runs add a new core folder and
		// logs to it.
		File dir = copy(agent(""), tmp.newFolder("agent"));
		File profile = new File(dir, "core/config/IntroscopeAgent.profile");
		// Sends the AutoProbe log to the test folder. The update's profile is copied from this one
		// next, so it carries the same line plus the note.
		append(profile, "introscope.autoprobe.logfile=" + autoProbeLog() + "\n");
		File update = tmp.newFolder("update");
		File updateProfile = new File(update, "core/config/IntroscopeAgent.profile");
		updateProfile.getParentFile().mkdirs();
		Files.copy(profile.toPath(), updateProfile.toPath());
		append(updateProfile, "introscope.agent.update.note=1.1\n");
		// append creates missing parent folders, so this writes a new merge-rules.xml holding one
		// empty element.
		append(new File(update, "core/merge-rules.xml"), "<rules/>\n");
		new File(dir, "update").mkdirs();
		new File(dir, "backup").mkdirs();
		// Packs the update folder into an installable unit. It runs with the agent copy's update
		// folder as its working directory, so anything it writes relative to that folder lands
		// there.
		java(new File(dir, "update"), "-cp", agent("AgentLauncher.jar").getPath(),
				"com.ca.apm.introscope.upgrade.CreateInstallableUnit", "name=Fix", "provider=Acme", "version=1.1",
				"location=" + update);
		// The launcher jar takes launch.properties as its agent argument. The same command serves
		// both starts.
		String[] start = {"-javaagent:" + new File(dir, "AgentLauncher.jar") + "=" + new File(dir, "launch.properties"),
				"-Dcom.dorratra.introscope.agentProfile=" + profile, "-cp", location(ShopApp.class), ShopApp.class.getName(),
				"10"};

		String out = java(null, start);
		assertTrue(out, out.contains("Agent update successfully completed"));
		// The new core folder's name ends in 14 digits, and the pattern accepts any such name.
		assertTrue(out, Pattern.compile("Agent launched successfully from .*core\\d{14}").matcher(out).find());
		assertTrue(read(new File(dir, "logs/AgentUpgradeStatus.log")).contains("Agent upgrade succeeded"));
		// the updated agent runs on this first start already (validation leaves the agent that premain starts alone)
		assertTrue(read(autoProbeLog()), kInstrumented.matcher(read(autoProbeLog())).find());
		// Deleting the log means the second start must prove the instrumentation again.
		assertTrue(autoProbeLog().delete());

		// the next start runs the agent from the new core, with the update's configuration merged in
		out = java(null, start);
		assertTrue(out, Pattern.compile("Agent launched successfully from .*core\\d{14}").matcher(out).find());
		// The note exists only in the update's profile, so finding it in this start's output shows
		// the merged configuration.
		assertTrue(out, out.contains("introscope.agent.update.note=1.1"));
		assertTrue(read(autoProbeLog()), kInstrumented.matcher(read(autoProbeLog())).find());
	}

	@Test
	public void javaAgentLauncherStartsTheAgentForABootstrapLauncher() throws Exception {
		// manifestJar makes an empty jar whose manifest names BootstrapLauncher as the premain
		// class. The class itself is found on -cp, together with the example application.
		String out = java(null, "-javaagent:" + manifestJar(BootstrapLauncher.class.getName()),
				"-Dstandin.agent.jar=" + agent("Agent.jar"), "-Dstandin.profile=" + profile(),
				"-cp", location(BootstrapLauncher.class) + File.pathSeparator + location(ShopApp.class),
				ShopApp.class.getName(), "15");
		assertTrue(out, out.contains("Successfully launched Java Agent"));
		assertTrue(read(autoProbeLog()), kInstrumented.matcher(read(autoProbeLog())).find());
	}

	@Test
	public void miniJavaAgentHandsEveryClassThroughItsCopyingTransformer() throws Exception {
		// The options string is echoed back by the agent unchanged, as the first assert checks.
		String out = java(null, "-javaagent:" + agent("MiniJavaAgent.jar") + "=addTransformer,verbose=true",
				"-cp", location(ShopApp.class), ShopApp.class.getName(), "1");
		assertTrue(out, out.contains("Just called the agent. Parameters = addTransformer,verbose=true"));
		assertTrue(out, out.contains("copying the bytes of class example/shop/Shop"));
		assertTrue(out, out.contains("order 1: 100"));
	}

	@Test
	public void miniJavaAgentAddsATransformerThatCanRetransform() throws Exception {
		String out = java(null, "-javaagent:" + agent("MiniJavaAgent.jar") + "=addTransformer",
				"-cp", location(ShopApp.class), ShopApp.class.getName(), "1");
		assertTrue(out, out.contains("Try and add transformer that can retransform classes") && !out.contains("java5 API"));
	}

	@Test
	public void versionPrintersPrintTheirBanners() throws Exception {
		String[][] printers = {
				{"com.dorratra.introscope.agent.AgentVersionPrinter", "Introscope Agent"},
				{"com.dorratra.introscope.api.IntroscopeSQLAgentVersion", "Introscope SQL Agent"},
				{"com.dorratra.introscope.agent.bizdef.BizDefVersionPrinter", "Introscope Business Definition Extension"},
				{"com.dorratra.introscope.api.IntroscopeLeakHunterVersion", "Introscope LeakHunter"},
				{"com.dorratra.introscope.api.IntroscopeWebAppSupportVersion", "Introscope Web Application Support"},
				{"com.dorratra.introscope.autoprobe.inherit.InheritanceVersionPrinter", "Introscope Inheritance Extension"},
				{"com.dorratra.introscope.autoprobe.loading.basic.BasicDirectiveLoaderVersionPrinter",
						"Introscope Basic Directive Loader"}};
		// Keeps the real System.out so the finally block restores it even if main throws.
		PrintStream out = System.out;
		for (String[] printer : printers) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Each printer gets a fresh buffer, so each banner is checked only against its own
			// output.
			System.setOut(new PrintStream(bytes, true, "UTF-8"));
			try {
				// main is static, so the receiver is null. The array is cast to Object so that
				// invoke takes it as the one argument instead of spreading it as varargs.
				Class.forName(printer[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} finally {
				System.setOut(out);
			}
			String banner = bytes.toString("UTF-8");
			assertTrue(banner, banner.contains(printer[1] + " Release 1.0 (Build 1.0-SNAPSHOT)"));
			assertTrue(banner, banner.contains("Copyright"));
			assertTrue(banner, !banner.contains("No localized text") && !banner.contains("not found"));
		}
	}

	/**
	 * Stands in for the bootstrap launcher that calls JavaAgentLauncher (not in the repo): it loads
	 * the launcher from the agent jar and hands it the jar's and the profile's locations.
	 */
	public static final class BootstrapLauncher {
		/**
		 * Reads the standin.* system properties and passes them under the keys
		 * core.agent.jar.location and absolute.profile.location, together with this JVM's
		 * Instrumentation.
		 */
		public static void premain(String args, Instrumentation instrumentation) throws Exception {
			String agentJar = System.getProperty("standin.agent.jar");
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("core.agent.jar.location", agentJar);
			parameters.put("absolute.profile.location", System.getProperty("standin.profile"));
			// The agent jar gets its own URLClassLoader whose parent is the system loader. The
			// launcher is reached by reflection, so this class needs no compile-time link to it.
			ClassLoader loader = new URLClassLoader(new URL[] {new File(agentJar).toURI().toURL()},
					ClassLoader.getSystemClassLoader());
			loader.loadClass("com.dorratra.introscope.api.instrument.JavaAgentLauncher")
					.getMethod("premain", String.class, Instrumentation.class, Map.class)
					.invoke(null, args, instrumentation, parameters);
		}
	}

	/** A copy of the installed profile and directives whose AutoProbe log goes to the test's folder. */
	private File profile() throws Exception {
		// Copies core/config into a new folder, so edits never touch the installed agent.
		File config = copy(agent("core/config"), tmp.newFolder("config"));
		File profile = new File(config, "IntroscopeAgent.profile");
		append(profile, "introscope.agent.extensions.directory=" + agent("core/ext") + "\n"
				+ "introscope.autoprobe.logfile=" + autoProbeLog() + "\n");
		return profile;
	}

	private File autoProbeLog() {
		// Every run in a test shares this one path, which the copied profiles name as the
		// AutoProbe log file.
		return new File(tmp.getRoot(), "AutoProbe.log");
	}

	private static File agent(String path) throws Exception {
		// The agent folder sits beside the folder or jar that holds JavaAgent.
		File target = new File(location(JavaAgent.class)).getParentFile();
		return new File(new File(target, "agent"), path);
	}

	private static String location(Class<?> type) throws Exception {
		// Going through toURI decodes escaped characters in the location, such as spaces.
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	private File manifestJar(String premainClass) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Premain-Class", premainClass);
		attributes.putValue("Can-Retransform-Classes", "true");
		File jar = new File(tmp.newFolder(), "bootstrap.jar");
		// The jar holds only its manifest; closing the stream writes it.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	private static List<String> javaCommand(String... args) {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(args));
		return command;
	}

	private static String java(File dir, String... args) throws Exception {
		// A null directory runs the process in the test's own working directory.
		Process process = new ProcessBuilder(javaCommand(args)).directory(dir).redirectErrorStream(true).start();
		// Output is read to its end before waiting, so a child that fills the pipe cannot block.
		// The read returns only when the process closes its output.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Only ending within 60 s is asserted. The exit code is not checked, so callers judge the
		// run by its output.
		assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	private static void waitFor(File file, String text) throws Exception {
		// Polls every 100 ms for at most 300 rounds, about 30 s. A file that does not exist yet
		// reads as empty.
		for (int i = 0; i < 300 && !read(file).contains(text); i++) {
			Thread.sleep(100);
		}
	}

	private static String read(File file) throws Exception {
		// A file not yet written counts as empty text rather than an error.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static void append(File file, String text) throws Exception {
		// Creates missing parent folders first so that new files can be appended to.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static File copy(File from, File to) throws Exception {
		try (Stream<java.nio.file.Path> paths = Files.walk(from.toPath())) {
			// Files.walk yields the root first. Relativizing the root gives an empty path, which
			// resolves to the target folder itself.
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
				// The relative path is turned into a string before resolving, so this works even
				// when the two paths belong to different file systems.
				java.nio.file.Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					// Existing files are overwritten, so copying onto a folder that already holds
					// the tree succeeds.
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}
}
