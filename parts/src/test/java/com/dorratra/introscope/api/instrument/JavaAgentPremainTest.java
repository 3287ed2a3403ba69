package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.IAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's start: a JVM started with -javaagent runs JavaAgent.premain with the JVM's
 * instrumentation, which creates the agent through the agent shim and NativeConcreteAgentFactory
 * before the application's main runs; the agent reads the profile the test writes.
 */
public class JavaAgentPremainTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void premainCreatesTheAgentWhichReadsTheProfile() throws Exception {
        File profile = fFolder.newFile("IntroscopeAgent.profile");
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort(); // nothing listens there: the agent keeps trying in the background
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(profile), "UTF-8")) {
            out.write("introscope.agent.agentName=PremainTestAgent\n");
            out.write("introscope.agent.enterprisemanager.transport.tcp.host=localhost\n");
            out.write("introscope.agent.enterprisemanager.transport.tcp.port=" + port + "\n");
            out.write("premain.test.marker=read from the test profile\n");
        }

        Process application = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + agentJar().getPath(), "-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(),
            "-cp", System.getProperty("java.class.path"), Application.class.getName()).redirectErrorStream(true).start();
        String output = readAll(application.getInputStream());
        assertTrue(output, application.waitFor(60, TimeUnit.SECONDS));

        assertTrue(output, output.contains("agent before main: com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent"));
        assertTrue(output, output.contains("profile: " + profile.getPath()));
        assertTrue(output, output.contains("marker: read from the test profile"));
    }

    /** The jar the JVM loads the agent from: its manifest names the agent's premain class. */
    private File agentJar() throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Premain-Class", JavaAgent.class.getName());
        attributes.putValue("Can-Redefine-Classes", "true");
        attributes.putValue("Can-Retransform-Classes", "true");
        File jar = fFolder.newFile("Agent.jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** The application: it reports the agent that premain handed to the probes' entry points. */
    public static final class Application {
        public static void main(String[] args) {
            IAgent started = (IAgent) agent.main.AgentShim.kAgent;
            System.out.println("agent before main: " + (started == null ? null : started.getClass().getName()));
            System.out.println("profile: " + started.IAgent_getConfigurationResource().IResource_getLocation());
            System.out.println("marker: " + started.IAgent_getIndexedProperties().getProperty("premain.test.marker"));
            System.exit(0);
        }
    }
}
