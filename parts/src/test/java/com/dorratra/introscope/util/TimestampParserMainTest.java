package com.dorratra.introscope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/**
 * Runs the timestamp parsers' mains as their README commands do: each prints the date formats it
 * accepts, applied to the current time. Then the rules the command-line client's and the JDBC
 * driver's time ranges rest on: a whole string in one of the formats is taken, anything else is not.
 */
public class TimestampParserMainTest {

    private static String runMain(Class<?> main) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, main.getName())
                .redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void clwMainPrintsTheAcceptedFormats() throws Exception {
        String[] lines = runMain(CLWTimestampParser.class).trim().split("\n");
        assertTrue(lines[0], lines[0].startsWith("Valid date formats"));
        // the short date, then the three day patterns and the short date, each with the two hour patterns
        assertEquals(String.join("\n", lines), 10, lines.length);
        assertTrue(lines[4], lines[4].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void jdbcMainPrintsTheAcceptedFormats() throws Exception {
        String[] lines = runMain(JDBCTimestampParser.class).trim().split("\n");
        assertTrue(lines[0], lines[0].startsWith("Valid date formats"));
        // twelve locale formats and the eleven patterns of the bundle
        assertEquals(String.join("\n", lines), 24, lines.length);
    }

    @Test
    public void aWholeTimestampInAnAcceptedFormatIsTakenAndNothingElse() throws Exception {
        Date date = CLWTimestampParser.parseTimestamp("2026-12-15 02:06:28", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(2026, calendar.get(Calendar.YEAR));
        assertEquals(28, calendar.get(Calendar.SECOND));
        assertEquals(date, JDBCTimestampParser.parseTimestamp("2026-12-15 02:06:28", Locale.US));

        for (String bad : new String[] { "2026-12-15 02:06:28 and more", "1900-12-15 02:06:28", "yesterday" }) {
            try {
                CLWTimestampParser.parseTimestamp(bad, Locale.US);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }
}
