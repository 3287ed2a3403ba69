/*
 * Turns metric patterns with numbered placeholders such as {0} into token arrays, concrete metric
 * names and matching regexes. Calculator uses the regex to capture variables, and operations use
 * the tokens to build names from those variables.
 */
package com.dorratra.introscope.agent.metric.calculator;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MetricPatternUtils {

    /**
     * A metric pattern may contain variable references {0}, {1}, etc.
     * 
     * Returned array contains either Strings, or Integers, the latter used directly as variable reference.
     * 
     * @return Array of fragments, or null if there was an error.
     */
    public static Object[] parseMetricPattern(String pattern) {
        if (pattern == null) {
            return null;
        }
        int pos = 0;
        final ArrayList<Object> result = new ArrayList<Object>();
        int i;
        // Example: "A|{0}:B" gives ["A|", 0, ":B"]; a trailing literal, possibly empty, is always
        // appended.
        while ((i = pattern.indexOf('{', pos)) >= 0) {
            if (i > pos) {
                result.add(pattern.substring(pos, i));
            }
            final int e = pattern.indexOf('}', i + 1);
            // An unclosed brace, or a non-integer placeholder such as {x}, makes the whole parse
            // return null.
            if (e < 0) {
                return null;
            }
            final String var = pattern.substring(i + 1, e);
            try {
                result.add(Integer.valueOf(Integer.parseInt(var)));
                pos = e + 1;
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        result.add(pattern.substring(pos));
        return result.toArray();
    }

    public static String resolveMetric(Object[] tokens, String[] vars) {
        if (tokens == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            final Object token = tokens[i];
            if (token instanceof String) {
                sb.append((String) token);
            } else if (token instanceof Integer) {
                // vars must have an entry for the highest placeholder number used.
                sb.append(vars[((Integer) token).intValue()]);
            }
        }
        return sb.toString();
    }

    public static String convertPatternToRegex(String pattern) {
        if (pattern == null) {
            return null;
        }
        final Object[] tokens = parseMetricPattern(pattern);
        if (tokens == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            final Object token = tokens[i];
            if (token instanceof String) {
                // Literal text is quoted so that characters such as | match themselves.
                sb.append(Pattern.quote((String) token));
            } else if (token instanceof Integer) {
                // Each placeholder becomes a group of one or more characters other than ':' and
                // '|'. Groups are numbered by position, not by placeholder number, so in "{1}|{0}"
                // the value at {1} lands in vars[0].
                sb.append("([^:\\|]+)");
            }
        }
        return sb.toString();
    }
    
}
