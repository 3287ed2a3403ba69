/*
 * Launches RunningLongAverage's main in a child JVM with assertions enabled and a range of 1000.
 * It reads the merged output line by line up to the first average line and checks that this value
 * stays inside the range. It then kills the process and checks the gathered text for the
 * passed-checks message and for no assertion failure.
 */
package com.dorratra.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs the self-test as a user does: {@code RunningLongAverage [range]}, with assertions on. It
 * loops until stopped, so the test stops it after the first batch.
 */
public class RunningLongAverageTest {

    @Test
    public void mainPassesItsChecksAndAveragesABatch() throws Exception {
        // The surefire property is used first, and the JVM's own class path is the fallback when
        // that property is not set.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-ea", "-cp", classPath,
                RunningLongAverage.class.getName(), "1000").redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line).append('\n');
                if (line.startsWith("  avg = ")) {
                    // 100000 values in (-1000, 1000) average to near 0
                    long avg = Long.parseLong(line.substring(8));
                    assertTrue(out.toString(), Math.abs(avg) < 1000);
                    break;
                }
            }
        } finally {
            // This runs even when an assertion throws, so no looping child JVM is left behind.
            p.destroy();
        }
        // Both markers are checked on the gathered text, so a process that ended before printing
        // an average fails here rather than inside the loop.
        assertTrue(out.toString(), out.indexOf("Special checks passed") >= 0 && out.indexOf("  avg = ") >= 0);
        assertFalse(out.toString(), out.indexOf("Assertion failed") >= 0);
    }
}
