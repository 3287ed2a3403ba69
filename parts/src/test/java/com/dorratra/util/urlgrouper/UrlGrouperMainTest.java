/*
 * Writes a small temporary log and runs Main on it in a separate JVM. It then loads what Main
 * prints as a properties file. The suggested keys must be petstore, catalog and default, in that
 * order, and each group needs a non-empty pathprefix and format.
 */
package com.dorratra.util.urlgrouper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.StringTokenizer;

import org.junit.Test;

/**
 * Runs the URL grouper as a user does: {@code Main [logFile]}, and reads its output as the agent
 * reads the profile's URL groups (FrontendURLGroupingHelper: the keys split on ',', each key's
 * .pathprefix and .format non-empty).
 */
public class UrlGrouperMainTest {

    @Test
    public void mainSuggestsUrlGroupsTheAgentReads() throws Exception {
        File log = File.createTempFile("access", ".log");
        log.deleteOnExit();
        // The log mixes a quoted GET request line, a line with no path, a full URL with host, port
        // and fragment, a bare path, and a POST for /favicon.ico. Going by the expected keys, only
        // petstore and catalog become named groups.
        Files.write(log.toPath(), ("10.0.0.1 - - [10/Oct/2024:13:55:36 +0000] \"GET /petstore/cart.do?item=3 HTTP/1.1\" 200 2326\n"
                + "noise: nothing to see\n"
                + "referer http://shop.test:8080/catalog/list.jsp#top\n"
                + "/petstore/\n"
                + "\"POST /favicon.ico HTTP/1.1\"\n").getBytes(StandardCharsets.UTF_8));

        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                Main.class.getName(), log.getPath()).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The output is read fully before waitFor, and exit code 0 is required, with the output as
        // the failure message.
        assertEquals(out, 0, p.waitFor());

        Properties profile = new Properties();
        // Properties.load parses the output as key=value lines, the way a profile is read.
        profile.load(new StringReader(out));
        String keys = profile.getProperty("introscope.agent.urlgroup.keys");
        assertEquals(out, "petstore,catalog,default", keys);
        for (StringTokenizer t = new StringTokenizer(keys, ","); t.hasMoreTokens();) {
            String group = "introscope.agent.urlgroup.group." + t.nextToken();
            assertTrue(out, profile.getProperty(group + ".pathprefix", "").length() > 0);
            assertTrue(out, profile.getProperty(group + ".format", "").length() > 0);
        }
        assertEquals("/petstore/*", profile.getProperty("introscope.agent.urlgroup.group.petstore.pathprefix"));
        // The default group, last among the keys, takes the prefix "*".
        assertEquals("*", profile.getProperty("introscope.agent.urlgroup.group.default.pathprefix"));
    }
}
