/*
 * Runs the installable-unit tool and two launchers in separate JVMs and checks their output and
 * the files they leave. Helper methods compile a tiny application and an upgraded main class, and
 * build a launcher jar from the test's class output. Other helpers write upgrade zips with the
 * tool and run java in a chosen working directory with stdout and stderr merged. The launcher
 * tests depend on call order: each upgrade zip must be written into the update folder before the
 * JVM that should apply it starts.
 */
package com.ca.apm.introscope.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.introscope.upgrade.CreateInstallableUnit;
import com.ca.apm.introscope.upgrade.InstallableUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installable-unit tool and the two launchers, each run in a JVM of its own as its README
 * command starts it.
 */
public class LaunchersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createInstallableUnitZipsFolderWithMetadata() throws Exception {
		File dir = tmp.newFolder("iu");
		File content = new File(dir, "content");
		write(new File(content, "core/config/IntroscopeAgent.profile"), "a=b");
		// The tool runs in dir, so upgrade.zip appears there with the content's files under
		// upgrade/ and an au.inf entry beside them.
		String out = createIU(dir, "name=Fix", "provider=Acme", "version=1.0", "location=" + content);
		File zip = new File(dir, "upgrade.zip");
		try (ZipFile zf = new ZipFile(zip)) {
			assertTrue(out, zf.getEntry("upgrade/core/config/IntroscopeAgent.profile") != null);
			assertTrue(zf.getEntry("upgrade" + File.separator + "au.inf") != null);
		}
		// The zip the tool wrote must pass InstallableUnit's own validation and give back the name
		// passed as name=Fix.
		InstallableUnit unit = new InstallableUnit();
		assertTrue(unit.validate(zip.getPath()));
		assertEquals("Fix", unit.getMetadata().getName());

		// The zip is removed first so the next check can show that a run without location= writes
		// none.
		assertTrue(zip.delete());
		out = createIU(dir, "name=Fix", "provider=Acme", "version=1.0");
		assertTrue(out, out.contains("Missing location"));
		assertFalse(zip.exists());
	}

	@Test
	public void launcherAppliesUpdateAndRollsBackBadOne() throws Exception {
		File agent = tmp.newFolder("agent");
		File props = new File(agent, "launch.properties");
		StringBuilder settings = new StringBuilder();
		// Both launcher parts, shim and agentLauncher, get the same four folder and file settings;
		// a later step changes only the shim's update folder.
		for (String part : new String[] {"shim", "agentLauncher"}) {
			String prefix = "com.ca.apm.introscope.launch." + part + ".";
			settings.append(prefix).append("current=lib\n").append(prefix).append("update=update\n").append(prefix)
					.append("backup=backup\n").append(prefix).append("updateFileName=upgrade.zip\n");
		}
		settings.append("com.ca.apm.introscope.launch.shim.fileName=shim.jar\n");
		settings.append("com.ca.apm.introscope.launch.agentLauncher.fileName=AgentLauncher.jar\n");
		settings.append("com.ca.apm.introscope.launch.agentLauncher.mainClassName=upgrade.Main\n");
		write(props, settings.toString());
		File current = new File(agent, "lib/AgentLauncher.jar");
		write(current, "old launcher");
		write(new File(agent, "lib/shim.jar"), "old shim");
		new File(agent, "backup").mkdirs();
		File update = new File(agent, "update");
		update.mkdirs();
		File gen = compileApp();
		File launcherJar = launcherJar(Launcher.class.getName());
		// The launcher jar's premain gets the properties path as its argument; the application
		// only prints app main, which shows that it ran after the launcher.
		String[] jvm = {"-javaagent:" + launcherJar + "=" + props + ";x", "-cp", gen.getPath(), "app.App"};

		// An update without the configured class fails to launch and both files are restored.
		File bad = new File(tmp.newFolder("bad"), "readme.txt");
		write(bad, "no classes");
		// The bad update holds only a text file, so the upgrade.Main class the properties name is
		// not in it and launching the updated agent launcher fails.
		createIU(update, "name=Bad", "provider=Acme", "version=2", "location=" + bad.getParent());
		String out = java(agent, jvm);
		assertTrue(out, out.contains("did not succeded"));
		assertEquals("old launcher", new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
		assertTrue(out, out.contains("app main"));

		// The good update is the compiled upgrade folder, which holds upgrade/Main.class, the main
		// class the properties name.
		createIU(update, "name=Good", "provider=Acme", "version=3", "location=" + new File(gen, "upgrade"));
		out = java(agent, jvm);
		// Splitting on the marker gives one more piece than the marker's count, so one occurrence
		// gives two pieces; this asserts upgrade.Main ran exactly once.
		assertEquals(out, 1, out.split("upgraded main started", -1).length - 1);
		// The applied jar has the update zip's bytes, and the replaced launcher's old text is kept
		// in the backup folder with a .backup suffix.
		assertArrayEquals(Files.readAllBytes(new File(update, "upgrade.zip").toPath()), Files.readAllBytes(current.toPath()));
		assertEquals("old launcher", new String(Files.readAllBytes(new File(agent, "backup/AgentLauncher.jar.backup").toPath()),
				StandardCharsets.UTF_8));

		// Only the agent launcher's update is pending (none in the shim's folder): it is applied too.
		write(props, settings.toString().replace("shim.update=update", "shim.update=none"));
		// The jar gets its old text back so that the update zip, still in the update folder after
		// the last run, has something to replace.
		write(current, "old launcher");
		out = java(agent, jvm);
		assertEquals(out, 1, out.split("upgraded main started", -1).length - 1);
	}

	@Test
	public void customAgentLauncherValidatesUpdateAndReportsMissingAgent() throws Exception {
		File agent = tmp.newFolder("custom");
		File props = new File(agent, "launch.properties");
		write(props, "com.ca.apm.introscope.launch.agent.order.enabled=false\n");
		File profile = new File(agent, "core/config/IntroscopeAgent.profile");
		write(profile, "introscope.agent.agentName=Test\n");
		new File(agent, "backup").mkdirs();
		File content = new File(tmp.newFolder("content"), "core/config/IntroscopeAgent.profile");
		write(content, "introscope.agent.agentName=New\n");
		createIU(new File(agent, "update"), "name=Fix", "provider=Acme", "version=1.0",
				"location=" + content.getParentFile().getParentFile().getParent());
		File gen = compileApp();
		// The agentProfile system property points the launcher at the agent's profile; the
		// launcher jar holds only the com/ca/apm/introscope classes, so the agent's JavaAgent
		// class cannot be found.
		String out = java(agent, "-javaagent:" + launcherJar(CustomAgentLauncher.class.getName()) + "=" + props,
				"-Dcom.dorratra.introscope.agentProfile=" + profile, "-cp", gen.getPath(), "app.App");
		assertTrue(out, out.contains("New agent environment failed validation"));
		assertTrue(out, out.contains("Failed to launch agent due to com.dorratra.introscope.api.instrument.JavaAgent"));
		assertTrue(out, out.contains("app main"));
		// The failed upgrade is also logged to logs/AgentUpgradeStatus.log under the agent folder,
		// the working directory of that run.
		String status = new String(Files.readAllBytes(new File(agent, "logs/AgentUpgradeStatus.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(status, status.contains("Agent upgrade failed"));

		// Without the profile setting a pending update does not end the JVM.
		createIU(new File(agent, "update"), "name=Fix", "provider=Acme", "version=1.0",
				"location=" + content.getParentFile().getParentFile().getParent());
		out = java(agent, "-javaagent:" + launcherJar(CustomAgentLauncher.class.getName()) + "=" + props, "-cp", gen.getPath(), "app.App");
		assertTrue(out, out.contains("app main"));
		// Without arguments the launcher skips the agent and the application starts.
		out = java(agent, "-javaagent:" + launcherJar(CustomAgentLauncher.class.getName()), "-cp", gen.getPath(), "app.App");
		assertTrue(out, out.contains("app main"));
	}

	/** Runs CreateInstallableUnit in dir, where it writes upgrade.zip. */
	private String createIU(File dir, String... args) throws Exception {
		// The folder is made first because the process needs an existing working directory.
		dir.mkdirs();
		List<String> cmd = new ArrayList<String>(Arrays.asList("-cp", classesRoot().getPath(),
				CreateInstallableUnit.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return java(dir, cmd.toArray(new String[0]));
	}

	private static String java(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe; the
		// exit code is not checked, and callers judge by the text.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	/** Compiles the application (app.App) and a launcher main class (upgrade.Main). */
	private File compileApp() throws IOException {
		File gen = tmp.newFolder();
		File app = new File(gen, "src/app/App.java");
		write(app, "package app; public class App { public static void main(String[] a) { System.out.println(\"app main\"); } }");
		File main = new File(gen, "src/upgrade/Main.java");
		write(main, "package upgrade; public class Main { public static void main(String[] a) { "
				+ "System.out.println(\"upgraded main started\"); } }");
		// The compiler's run returns 0 on success; both sources compile into gen, so gen serves as
		// the class path and gen/upgrade as update content.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", gen.getPath(), app.getPath(), main.getPath()));
		return gen;
	}

	/** The launcher jar as the build makes it: the 017 classes and a manifest naming the premain class. */
	private File launcherJar(String premainClass) throws Exception {
		File jar = new File(tmp.newFolder(), "launcher.jar");
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Premain-Class picks which launcher the JVM calls for -javaagent; the redefine and
		// retransform flags grant the agent those Instrumentation abilities.
		attributes.putValue("Premain-Class", premainClass);
		attributes.putValue("Boot-Class-Path", "Agent.jar");
		attributes.putValue("Can-Redefine-Classes", "true");
		attributes.putValue("Can-Retransform-Classes", "true");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			File root = classesRoot();
			// Only classes under com/ca/apm/introscope go in, stored with paths relative to the
			// root so the jar's entries follow the package layout.
			addClasses(out, root, new File(root, "com/ca/apm/introscope"));
		}
		return jar;
	}

	private static void addClasses(JarOutputStream out, File root, File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				addClasses(out, root, child);
			}
		} else {
			// Relativizing the file URI against the root gives the entry name, for example
			// com/ca/apm/introscope/launch/Launcher.class.
			out.putNextEntry(new ZipEntry(root.toURI().relativize(file.toURI()).getPath()));
			out.write(Files.readAllBytes(file.toPath()));
			out.closeEntry();
		}
	}

	private static File classesRoot() throws Exception {
		// This is the folder or jar the Launcher class was loaded from, which serves as the root
		// of the compiled classes.
		return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
