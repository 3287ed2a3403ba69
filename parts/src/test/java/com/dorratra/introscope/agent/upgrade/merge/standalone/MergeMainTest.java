/*
 * Runs MergeMain end to end. Each test builds customer and upgrade configuration trees in a
 * temporary folder, launches the tool in a child JVM with key=value arguments, and compares the
 * files it writes. The plain mode writes a mergedoutput folder in the working directory. extconfig
 * mode patches the upgrade install in place, including a bundle inside a gzipped tar, and leaves a
 * JSON diff under the release's .acc folder. Small helpers write files from line lists and read
 * them back, so the assertions compare whole lines.
 */
package com.dorratra.introscope.agent.upgrade.merge.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs the merge tool as a user does, {@code MergeMain customerDir=... upgradeDir=... [...]}, in a
 * JVM of its own (it exits on bad arguments and writes its log and plain-mode output to the
 * current directory).
 */
public class MergeMainTest {

    /**
     * Each test gets a fresh root, so tests that use tmp.getRoot() as the working directory start
     * without output left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void plainMergeKeepsCustomerValuesAndUpgradeKeysOfProfilePblAndPbd() throws Exception {
        // The run folder is kept apart from both inputs, so the plain mode's mergedoutput cannot
        // mix with the customer or upgrade files.
        File customer = tmp.newFolder("customer");
        File upgrade = tmp.newFolder("upgrade");
        // Across the two profiles, host, port and log level exist in both with different values,
        // transport exists only in the upgrade, and custom.added.property and acc.package.id exist
        // only in the customer.
        write(customer, "IntroscopeAgent.profile", "introscope.agent.enterprisemanager.host=myhost",
                "introscope.agent.enterprisemanager.port=6001", "introscope.agent.log.level=DEBUG", "acc.package.id=42",
                "custom.added.property=yes");
        write(upgrade, "IntroscopeAgent.profile", "introscope.agent.enterprisemanager.host=localhost",
                "introscope.agent.enterprisemanager.port=5001", "introscope.agent.enterprisemanager.transport=tcp",
                "introscope.agent.log.level=INFO");
        // The two list files differ in spring.pbd, upgrade only, and custom.pbd, customer only;
        // #jmx.pbd is commented out in both.
        write(customer, "default-typical.pbl", "toggles-typical.pbd", "j2ee.pbd", "#jmx.pbd", "custom.pbd");
        write(upgrade, "default-typical.pbl", "toggles-typical.pbd", "j2ee.pbd", "spring.pbd", "#jmx.pbd");
        // The customer comments out JSPTracing, which the upgrade turns on, and adds its own flag
        // and class mapping that the upgrade lacks.
        write(customer, "toggles-typical.pbd", "TurnOn: ServletTracing", "#TurnOn: JSPTracing", "SetFlag: ShopTracing",
                "IdentifyClassAs: com.example.Shop ShopTracing");
        write(upgrade, "toggles-typical.pbd", "TurnOn: ServletTracing", "TurnOn: JSPTracing", "TurnOn: SpringTracing");
        // The rule prefers the upgrade's value for introscope.agent.log.level, so INFO becomes
        // active and the customer's DEBUG is kept only as a marker.
        File rule = write(tmp.getRoot(), "rules.json",
                "{\"preferredEntryRules\":[{\"type\":\"PROFILE\",\"name\":\"introscope.agent.log.level\",\"preference\":\"UPGRADE\"}]}");
        File run = tmp.newFolder("run");

        // No mode argument is given, so this is the plain merge; the merged profile is expected
        // under the lower-case name introscopeagent.profile.
        String out = run(run, "customerDir=" + customer, "upgradeDir=" + upgrade, "rule=" + rule);

        assertTrue(out, out.contains("***** Merge Tool has finished operation."));
        // The customer's values stay active, the upgrade's defaults are kept as markers, the upgrade's
        // new key and the customer's own key are both there; the rule file prefers the upgrade's log
        // level, and the built-in rule deletes acc.package.id.
        assertEquals(Arrays.asList("introscope.agent.enterprisemanager.host=myhost",
                "#oldProperty: introscope.agent.enterprisemanager.host=localhost",
                "introscope.agent.enterprisemanager.port=6001", "#oldProperty: introscope.agent.enterprisemanager.port=5001",
                "introscope.agent.enterprisemanager.transport=tcp", "introscope.agent.log.level=INFO",
                "#oldProperty: introscope.agent.log.level=DEBUG", "custom.added.property=yes"),
                lines(new File(run, "mergedoutput/introscopeagent.profile")));
        // Each entry once: the customer's entry and the upgrade's new one where it stands there.
        assertEquals(Arrays.asList("toggles-typical.pbd", "j2ee.pbd", "spring.pbd", "#jmx.pbd", "custom.pbd"),
                lines(new File(run, "mergedoutput/default-typical.pbl")));
        // The customer's commenting-out of JSPTracing wins over the upgrade's active line.
        assertEquals(Arrays.asList("TurnOn: ServletTracing", "#TurnOn: JSPTracing", "TurnOn: SpringTracing",
                "SetFlag: ShopTracing", "IdentifyClassAs: com.example.Shop ShopTracing"),
                lines(new File(run, "mergedoutput/toggles-typical.pbd")));
        // The customer's files are left as they were.
        assertEquals("#TurnOn: JSPTracing", lines(new File(customer, "toggles-typical.pbd")).get(1));
    }

    @Test
    public void extconfigWritesARenamedPropertyWithAnUnchangedValueUnderItsNewName() throws Exception {
        // install gives both roots a core profile, an Extensions.profile and an extA folder named
        // by release, extA-1.0-01 and extA-2.0-01.
        File old = install("old", "1.0");
        File upgrade = install("new", "2.0");
        // These writes replace the bundle.properties that install created for extA, so each
        // version holds only the lines given here.
        write(new File(old, "extensions/extA-1.0-01"), "bundle.properties", "extA.enabled=false", "extA.old.interval=30");
        write(new File(upgrade, "extensions/extA-2.0-01"), "bundle.properties", "extA.enabled=true", "extA.new.interval=30");
        // The rule maps extA.old.interval to extA.new.interval; both hold 30, and the expected
        // output has the property once under its new name, with no #oldProperty marker for it.
        File rule = write(tmp.getRoot(), "rules.json", "{\"renamedEntryRules\":[{\"type\":\"PROFILE\","
                + "\"name\":\"extA.old.interval\",\"renamed\":\"extA.new.interval\"}]}");

        String out = run(tmp.getRoot(), "customerDir=" + old, "upgradeDir=" + upgrade, "rule=" + rule, "mode=extconfig",
                "from=1.0", "to=2.0");

        // In extconfig mode success is read from the Status=0 text, since the exit code is 0 on
        // every path and run already asserts that.
        assertTrue(out, out.contains("Status=0"));
        assertEquals(Arrays.asList("#oldProperty: extA.enabled=true", "extA.enabled=false", "extA.new.interval=30"),
                lines(new File(upgrade, "extensions/extA-2.0-01/bundle.properties")));
    }

    @Test
    public void extconfigWithMergePbdAddsTheCustomerDirectivesAndListEntryOnce() throws Exception {
        File old = install("old", "1.0");
        File upgrade = install("new", "2.0");
        File oldConfig = new File(old, "core/config");
        File newConfig = new File(upgrade, "core/config");
        // The core list files differ as in the plain test: spring.pbd is new in the upgrade and
        // custom.pbd exists only in the customer.
        write(oldConfig, "default-typical.pbl", "toggles-typical.pbd", "#jmx.pbd", "custom.pbd");
        write(newConfig, "default-typical.pbl", "toggles-typical.pbd", "spring.pbd", "#jmx.pbd");
        write(oldConfig, "toggles-typical.pbd", "TurnOn: ServletTracing", "IdentifyClassAs: com.example.Shop ShopTracing");
        write(newConfig, "toggles-typical.pbd", "TurnOn: ServletTracing", "TurnOn: SpringTracing");
        // The extension's directives add TurnOn: ACustom on the customer side, while the mapping
        // line is in both versions, so the counts below tell a real merge from plain appending.
        write(new File(old, "extensions/extA-1.0-01/directives"), "extA.pbd", "SetTracerClassMapping: ATracer com.a.T com.a.V",
                "TurnOn: ACustom");
        write(new File(upgrade, "extensions/extA-2.0-01/directives"), "extA.pbd", "SetTracerClassMapping: ATracer com.a.T com.a.V");

        String out = run(tmp.getRoot(), "customerDir=" + old, "upgradeDir=" + upgrade, "mode=extconfig", "from=1.0", "to=2.0",
                "mergePBD=true");

        assertTrue(out, out.contains("Status=0") && out.contains("PBDs in core config directory are merged"));
        List<String> pbl = lines(new File(newConfig, "default-typical.pbl"));
        assertEquals(Arrays.asList("toggles-typical.pbd", "spring.pbd", "#jmx.pbd", "custom.pbd"), pbl);
        // count checks only that each shared or added line appears exactly once and leaves its
        // position free, unlike the list comparison used for the list file.
        assertEquals(1, count(lines(new File(newConfig, "toggles-typical.pbd")), "IdentifyClassAs: com.example.Shop ShopTracing"));
        assertEquals(1, count(lines(new File(newConfig, "toggles-typical.pbd")), "TurnOn: ServletTracing"));
        List<String> extPbd = lines(new File(upgrade, "extensions/extA-2.0-01/directives/extA.pbd"));
        assertEquals(1, count(extPbd, "TurnOn: ACustom"));
        assertEquals(1, count(extPbd, "SetTracerClassMapping: ATracer com.a.T com.a.V"));
    }

    @Test
    public void extconfigMergesExtensionFolderAndTarBundleAndWritesTheJsonDiff() throws Exception {
        File old = install("old", "1.0");
        File upgrade = install("new", "2.0");
        write(new File(old, "extensions/extB-1.0-01"), "bundle.properties", "extB.interval=30");
        // The upgrade has extB only as extensions/deploy/extB-2.0-01.tar.gz, while the old install
        // has it as a folder; extA comes from install on both sides.
        File tar = new File(upgrade, "extensions/deploy/extB-2.0-01.tar.gz");
        tar.getParentFile().mkdirs();
        // Each entry's size is set before putArchiveEntry because a tar header records the data
        // length ahead of the data.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tar)))) {
            for (String[] entry : new String[][] { { "bundle.properties", "extB.interval=15\n" }, { "directives/extB.pbd", "TurnOn: B\n" } }) {
                byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry e = new TarArchiveEntry(entry[0]);
                e.setSize(data.length);
                out.putArchiveEntry(e);
                out.write(data);
                out.closeArchiveEntry();
            }
        }

        // No rule file and no mergePBD here, so only the built-in handling of the core profile and
        // the two bundles is exercised.
        String out = run(tmp.getRoot(), "customerDir=" + old, "upgradeDir=" + upgrade, "mode=extconfig", "from=1.0", "to=2.0");

        // The two merged bundles are extA, folder to folder, and extB, folder to tar.
        assertTrue(out, out.contains("Status=0") && out.contains("Merged 2 extensions profile in working directory"));
        // The core profile from install keeps the old name Agent1.0 active, keeps NewDefault as an
        // #oldProperty marker, and keeps introscope.agent.added from 2.0.
        assertEquals(Arrays.asList("# agent", "#oldProperty: introscope.agent.name=NewDefault", "introscope.agent.name=Agent1.0",
                "introscope.agent.added=2.0"), lines(new File(upgrade, "core/config/IntroscopeAgent.profile")));
        assertEquals(Arrays.asList("#oldProperty: extA.enabled=true", "extA.enabled=false", "extA.new=1"),
                lines(new File(upgrade, "extensions/extA-2.0-01/bundle.properties")));
        // The bundle inside the tar is patched; its other entries stay.
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tar)))) {
            // Tar entries are read back in the order they were written: bundle.properties first,
            // then the directives file.
            assertEquals("bundle.properties", in.getNextEntry().getName());
            // Line separators are normalized to \n before the comparison, so the check holds
            // whether the rewritten entry uses \n or the platform's separator.
            assertEquals("#oldProperty: extB.interval=15\nextB.interval=30\n",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
            assertEquals("directives/extB.pbd", in.getNextEntry().getName());
        }
        // Only the mergedoutput folder is left in the working directory.
        File diff = new File(upgrade, ".acc/2.0/mergedoutput/merge-config.diff");
        assertEquals(Arrays.asList("mergedoutput"), Arrays.asList(new File(upgrade, ".acc/2.0").list()));
        // The diff file is parsed with Gson; fromRelease and toRelease must echo the from and to
        // arguments.
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(diff.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("1.0", json.get("fromRelease").getAsString());
        assertEquals("2.0", json.get("toRelease").getAsString());
        // mergedFiles is checked as compact serialized JSON, so each fileKey and each property
        // pair must appear in exactly this key order and with no spaces.
        String files = json.get("mergedFiles").toString();
        assertTrue(files, files.contains("\"fileKey\":\"config/introscopeagent.profile\"")
                && files.contains("\"fileKey\":\"extA/bundle.properties\"") && files.contains("\"fileKey\":\"extB/bundle.properties\"")
                && files.contains("\"propertyName\":\"extB.interval\",\"propertyValue\":\"30\""));
    }

    @Test
    public void missingOrAbsentCustomerDirIsReported() throws Exception {
        File upgrade = tmp.newFolder("upgrade");

        // Without customerDir, the output must start with the missing-parameter line, include the
        // usage text and show no finished operation; run still expects exit code 0.
        String out = run(tmp.getRoot(), "upgradeDir=" + upgrade);
        assertTrue(out, out.startsWith("Missing parameter: customerDir") && out.contains("Usage: java -jar MergeUtility.jar"));
        assertFalse(out, out.contains("finished operation"));

        // A customerDir naming a path that was never created gives the does-not-exist error
        // instead of the usage text.
        File absent = new File(tmp.getRoot(), "absent");
        out = run(tmp.getRoot(), "customerDir=" + absent, "upgradeDir=" + upgrade);
        assertTrue(out, out.contains("ERROR: The directory \"" + absent + "\" given as input doesn't exist."));
    }

    /** An install root with core/config/IntroscopeAgent.profile, extensions/Extensions.profile and extension extA. */
    private File install(String name, String release) throws IOException {
        // Empty strings in the line arguments are dropped by write, so the 1.0 profile has one
        // line and the 2.0 profile three; extA's bundle gets one line for 1.0 and two for 2.0.
        File root = tmp.newFolder(name);
        boolean isOld = "1.0".equals(release);
        write(new File(root, "core/config"), "IntroscopeAgent.profile", isOld ? "introscope.agent.name=Agent1.0" : "# agent",
                isOld ? "" : "introscope.agent.name=NewDefault", isOld ? "" : "introscope.agent.added=2.0");
        write(new File(root, "extensions"), "Extensions.profile", "introscope.agent.extensions.directory=extensions");
        write(new File(root, "extensions/extA-" + release + "-01"), "bundle.properties", isOld ? "extA.enabled=false" : "extA.enabled=true",
                isOld ? "" : "extA.new=1");
        return root;
    }

    /**
     * Creates dir and its parents, then writes each non-empty line followed by \n in UTF-8. An
     * existing file is replaced, and a call with only empty lines writes an empty file.
     */
    private static File write(File dir, String name, String... lines) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (!line.isEmpty()) {
                text.append(line).append('\n');
            }
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads UTF-8 lines with their terminators stripped, so the assertions compare exact line
     * lists.
     */
    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Counts whole-line exact matches only; a commented copy such as #TurnOn: X does not count
     * toward TurnOn: X.
     */
    private static int count(List<String> lines, String line) {
        int n = 0;
        for (String l : lines) {
            if (l.equals(line)) {
                n++;
            }
        }
        return n;
    }

    /** Runs MergeMain in the given directory (its log on standard error is dropped); the tool exits with 0 on every path. */
    private static String run(File dir, String... args) throws Exception {
        // The child uses the running JVM's java binary and the test class path, taken from
        // surefire.test.class.path when set and from java.class.path otherwise.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), MergeMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is discarded so the tool's log cannot fill an unread pipe and stall the
        // child; standard output is read to its end before waitFor for the same reason.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The captured output is the assertion message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
