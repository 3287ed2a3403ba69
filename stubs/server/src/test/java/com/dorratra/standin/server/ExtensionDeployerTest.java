/*
 * The extension deployer's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarOutputStream;

/**
 * The example shop (example.shop.ShopApp) runs with the agent in dynamic bundles mode; once it reports, a bundle
 * "shopcalc" is dropped into the bundles folder's deploy/ as shopcalc.tar.gz: its manifest (metadata/bundle.json),
 * its extension jar (lib/, naming the calculator service) and its bundle.properties (naming the bundle's calculator
 * set, shop.json). The deployer unpacks it, adds it to Extensions.profile, and the running agent loads it: the derived
 * metric of the bundle's calculator reaches the stand-in.
 */
public class ExtensionDeployerTest {

	@Test(timeout = 240000)
	public void aBundleDroppedIntoTheDeployFolderLoadsWithoutARestart() throws Exception {
		File bundles = Files.createTempDirectory("bundles").toFile();
		File deploy = new File(bundles, "deploy");
		deploy.mkdirs();
		File extensionsProfile = new File(bundles, "Extensions.profile");
		Files.write(extensionsProfile.toPath(), "introscope.agent.extensions.bundles.load=\n".getBytes(StandardCharsets.ISO_8859_1));
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.extensions.bundles.mode", "dynamic");
		profile.setProperty("introscope.autoprobe.dynamicinstrument.enabled", "true");
		profile.setProperty("introscope.agent.extensions.bundles.directory", bundles.getAbsolutePath());
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("DeployAgent", standIn.getPort(), new String[0], profile, new String[0],
				"example.shop.ShopApp", "-")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "DeployAgent");

			File archive = new File(bundles, "shopcalc.tar.gz");
			try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
				add(tar, "metadata/bundle.json", "{\"name\": \"shopcalc\", \"version\": \"1.0\", \"dynamic\": true}");
				add(tar, "bundle.properties", "com.dorratra.instroscope.agent.metric.calculators.shopcalc={ApmExtensionHome}/shop.json\n");
				add(tar, "shop.json", "{\"name\": \"Bundled\", \"calculators\": [{\"metricPattern\": \"Shop|{0}:Responses Per Interval\","
						+ " \"operations\": [{\"type\": \"AddOperation\", \"resultMetric\": \"Shop|{0}:Bundled Responses\","
						+ " \"operand1\": {\"type\": \"MetricValue\", \"metricPath\": \"Shop|{0}:Responses Per Interval\"},"
						+ " \"operand2\": {\"type\": \"IntegerConstant\", \"value\": 0}}]}]}");
				add(tar, "lib/ShopCalc.jar", extensionJar());
			}
			Files.move(archive.toPath(), new File(deploy, archive.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);

			AgentRun.await("the bundle's deployment", () -> new File(bundles, "shopcalc/.deployment").exists());
			// the deployment file is written before the agent loads the bundle: orders until its calculator derives them
			AgentRun.await("the bundle's derived metric", () -> {
				try {
					app.send("2", "3");
					Thread.sleep(1000);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return ExampleHost.total(store, agent, "Shop|price:Bundled Responses") >= 5;
			});
			String extensions = new String(Files.readAllBytes(extensionsProfile.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(extensions, extensions.contains("introscope.agent.extensions.bundles.load=shopcalc"));
		} finally {
			standIn.close();
		}
	}

	/**
	 * A bundle dropped without its manifest fails to deploy; once its archive is taken out of deploy/, the running
	 * agent's deployer removes the bundle's folder.
	 */
	@Test(timeout = 240000)
	public void aBundleThatFailedForWantOfItsManifestGoesWithItsArchive() throws Exception {
		File bundles = Files.createTempDirectory("bundles").toFile();
		File deploy = new File(bundles, "deploy");
		deploy.mkdirs();
		Files.write(new File(bundles, "Extensions.profile").toPath(), "introscope.agent.extensions.bundles.load=\n".getBytes(StandardCharsets.ISO_8859_1));
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.extensions.bundles.mode", "dynamic");
		profile.setProperty("introscope.autoprobe.dynamicinstrument.enabled", "true");
		profile.setProperty("introscope.agent.extensions.bundles.directory", bundles.getAbsolutePath());
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("UndeployAgent", standIn.getPort(), new String[0], profile, new String[0],
				"example.shop.ShopApp", "-")) {
			AgentRun.awaitAgent(standIn.getStore(), "UndeployAgent");
			File archive = new File(bundles, "nomanifest.tar.gz");
			try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
				add(tar, "bundle.properties", "\n");
			}
			File deployed = new File(deploy, archive.getName());
			Files.move(archive.toPath(), deployed.toPath(), StandardCopyOption.ATOMIC_MOVE);
			AgentRun.await("the bundle's deployment", () -> new File(bundles, "nomanifest/.deployment").exists());
			assertTrue(deployed.delete());
			AgentRun.await("the bundle's removal", () -> !new File(bundles, "nomanifest").exists());
		} finally {
			standIn.close();
		}
	}

	private static void add(TarOutputStream tar, String name, String contents) throws IOException {
		add(tar, name, contents.getBytes(StandardCharsets.UTF_8));
	}

	private static void add(TarOutputStream tar, String name, byte[] contents) throws IOException {
		File file = File.createTempFile("entry", null);
		Files.write(file.toPath(), contents);
		tar.putNextEntry(new TarEntry(file, name));
		tar.write(contents);
		tar.flush();
		file.delete();
	}

	/**
	 * A manifest-only extension jar, as the agent loads it, whose service plugin is the calculator service.
	 */
	private static byte[] extensionJar() throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("com-wily-Extension-Name", "ShopCalc");
		main.putValue("com-wily-Extension-Version", "1");
		main.putValue("com-wily-Extension-Type", "Introscope-Agent");
		main.putValue("com-wily-Extension-Plugins-List", "Calculator");
		main.putValue("com-wily-Extension-Plugin-Calculator-Name", "Bundled calculator");
		main.putValue("com-wily-Extension-Plugin-Calculator-Type", "service");
		main.putValue("com-wily-Extension-Plugin-Calculator-Version", "2");
		main.putValue("com-wily-Extension-Plugin-Calculator-Entry-Point-Class",
				"com.dorratra.introscope.agent.metric.calculator.CalculatorService");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (OutputStream out = new JarOutputStream(jar, manifest)) {
			// the manifest only
		}
		return jar.toByteArray();
	}
}
