package com.ca.apm.agent.apmservices.client.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs the services client's metric generator as its README command does: it builds one million
 * distinct metric paths of one agent and prints their count.
 */
public class DataGeneratorMainTest {

    @Test
    public void mainPrintsTheCountOfGeneratedMetricPaths() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                DataGenerator.class.getName()).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("size :: 1000000"));
    }
}
