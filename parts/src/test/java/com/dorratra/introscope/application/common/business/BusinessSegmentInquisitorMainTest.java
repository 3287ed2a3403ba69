package com.dorratra.introscope.application.common.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs the business segment inquisitor's main as its README command does: it splits sample business
 * segment paths into their process, transaction and component names.
 */
public class BusinessSegmentInquisitorMainTest {

    @Test
    public void mainSplitsTheSamplePathsIntoTheirNames() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                BusinessSegmentInquisitor.class.getName()).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Business transaction component path: BP= sampleBusinessProcess"
                + " BT= sampleBusinessTransaction BTC= sampleBussinessTransactionComp"));
    }
}
