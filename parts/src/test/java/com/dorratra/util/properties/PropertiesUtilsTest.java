/*
 * Runs PropertiesUtils' main in a separate JVM for each command and checks its printed output.
 * genpwd 12 must print 12 letters or digits. encrypt and apmiaencrypt must hide the plain text,
 * and decryptPassword or decryptPasswordWithPrefix must give it back.
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs the password tool as a user does: {@code PropertiesUtils genpwd|encrypt|apmiaencrypt <arg>}.
 */
public class PropertiesUtilsTest {

    @Test
    public void mainMakesPasswordsThatThePropertyReadersDecrypt() throws Exception {
        assertTrue(run("genpwd", "12").matches("[A-Za-z0-9]{12}"));

        // what encrypt prints goes into a profile, where decryptPassword reads it back
        String encrypted = run("encrypt", "s3cret:pw");
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret:pw", PropertiesUtils.decryptPassword(encrypted));

        String prefixed = run("apmiaencrypt", "s3cret:pw");
        assertTrue(prefixed, prefixed.startsWith("ENC("));
        assertEquals("s3cret:pw", PropertiesUtils.decryptPasswordWithPrefix(prefixed));
    }

    private static String run(String... args) throws Exception {
        // Under Maven Surefire the test class path is in surefire.test.class.path, and elsewhere
        // java.class.path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Four fixed slots come first: the java binary, -cp, the class path and the class name.
        // The user's arguments are copied in from index 4.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = classPath;
        command[3] = PropertiesUtils.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).start();
        String out;
        // All output is read before waitFor, so the child cannot block on a full output pipe while
        // the test waits.
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Exit code 0 is required, and the printed output serves as the failure message.
        assertEquals(out, 0, p.waitFor());
        // trim drops the line end that main prints.
        return out.trim();
    }
}
