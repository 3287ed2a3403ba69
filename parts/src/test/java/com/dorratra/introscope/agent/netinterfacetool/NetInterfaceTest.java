package com.dorratra.introscope.agent.netinterfacetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the NetInterface tool as a user does: {@code NetInterface [ipFamilyOrder] [subNetworksFile]}.
 */
public class NetInterfaceTest {

    @Test
    public void mainPrintsTheInterfacesWithTheGivenSubNetworks() throws Exception {
        File subNetworks = File.createTempFile("SubNetworks", ".txt");
        subNetworks.deleteOnExit();
        try (FileWriter writer = new FileWriter(subNetworks)) {
            writer.write("# loopback counted as private here\nPrivateIPv4 127.0.0.0/8\n");
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", classPath, NetInterface.class.getName(), "-1", subNetworks.getPath()).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Without a browser the report goes to standard output, and the tool then exits with 1.
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("<th>IP Address</th>") && out.endsWith("</table><p>IP family order: IPv6 first</p><p>Sub networks file: "
                + subNetworks.getPath() + "</p></body></html>"));
        // The loopback row: 127.0.0.1 lies in the file's private subnetwork, so it is private and local.
        assertTrue(out, Pattern.compile("<td>IPv4</td><td>(<b>)?127\\.0\\.0\\.1(</b>)?</td>(<td>[^<]*</td>){3}<td>yes</td><td>yes</td>"
                + "<td>no</td><td>no</td><td>no</td><td>yes</td><td>[0-9]+</td></tr>").matcher(out).find());
    }
}
