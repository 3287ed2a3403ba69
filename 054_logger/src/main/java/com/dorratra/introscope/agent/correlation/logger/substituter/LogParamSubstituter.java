/*
 * Rewrites string values by inserting the current thread's correlation id, following patterns read
 * once from agent properties. initialize builds the pattern list and only then raises
 * isInitialized; until that happens substituteResult returns its input unchanged. For each string,
 * findMatch picks the first pattern that fits and inserCorid splices the id, with optional prefix
 * and suffix, at that pattern's index. Both the id and the global enable flag come from
 * LogCorrelationTracer.
 */
package com.dorratra.introscope.agent.correlation.logger.substituter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.logger.LogCorrelationConstants;
import com.dorratra.introscope.agent.correlation.logger.tracer.LogCorrelationTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogParamSubstituter {
    private static final Module kModule = LogCorrelationConstants.kModule;
    private static IModuleFeedbackChannel fFeedback;


    /**
     * One configured entry: type decides how findMatch tests it, and index, prefix and suffix
     * steer inserCorid.
     */
    static class InsertPattern {

        public enum PatternType {Simple, Regex};
        public String name;
        public String pattern;
        public Pattern regex;
        public PatternType type; // Simple looks for a literal substring
        public int index;
        public String prefix; // placed before the correlation Id
        public String suffix; // placed after the correlation Id
    }

    /**
     * Written before isInitialized is set, so a thread that sees isInitialized true also sees the
     * finished list.
     */
    private static volatile List<InsertPattern> insertPatterns = null;
    private static volatile boolean isInitialized = false;

    public static void initialize(IAgent agent) {

        if (isInitialized) return;

        fFeedback = agent.IAgent_getModuleFeedback();
        fFeedback.info(kModule, "LogParamSubstituter created.");

        List<InsertPattern> patterns = new ArrayList<InsertPattern>();

        IndexedProperties props = agent.IAgent_getIndexedProperties();
        String patternNames = props.getProperty(LogCorrelationConstants.propertySubstituterPrefix + LogCorrelationConstants.patternsKey);
        if (patternNames != null) {
            // For example "a, b" yields the names "a" and "b" after trimming.
            String [] names = patternNames.split(",");
            for (String name : names) {
                name = name.trim();
                InsertPattern entry = new InsertPattern();

                entry.name = name;
                // May be null when the property is missing; findMatch then treats the entry as
                // matching any text.
                entry.pattern = props.getProperty(LogCorrelationConstants.propertySubstituterPrefix + name + LogCorrelationConstants.patternKey);
                entry.regex = null;
                entry.type = InsertPattern.PatternType.Simple;

                String type = props.getProperty(LogCorrelationConstants.propertySubstituterPrefix + name + LogCorrelationConstants.typeKey);
                // Any type other than "regex", including none, keeps the literal substring test;
                // an invalid regex makes Pattern.compile throw out of initialize, leaving
                // isInitialized false.
                if ("regex".equals(type)) {
                    entry.type = InsertPattern.PatternType.Regex;
                    entry.regex = Pattern.compile(entry.pattern);
                }

                // Defaults to 0, which puts the id at the start of the text.
                entry.index = props.getIntProperty(LogCorrelationConstants.propertySubstituterPrefix + name + LogCorrelationConstants.indexKey, 0);
                entry.prefix = props.getProperty(LogCorrelationConstants.propertySubstituterPrefix + name + LogCorrelationConstants.prefixKey);
                entry.suffix = props.getProperty(LogCorrelationConstants.propertySubstituterPrefix + name + LogCorrelationConstants.suffixKey);

                patterns.add(entry);
            }
        }

        insertPatterns = patterns;
        isInitialized = true;
    }

    /**
     * Returns the first pattern in configured order that fits, or null. A Regex entry whose find
     * fails still goes on to the null and substring checks below.
     */
    private static InsertPattern findMatch(String text) {

        for (InsertPattern p : insertPatterns) {
            if (p.type == InsertPattern.PatternType.Regex) {
                Matcher m = p.regex.matcher(text);
                if (m.find()) return p;
            }
            if (p.pattern == null) return p;
            if (text.contains(p.pattern)) return p;
        }

        return null;
    }

    /**
     * With text "hello", prefix "[", suffix "]" and id "X": index 2 gives "he[X]llo", index 0
     * gives "[X]hello", and index 5 or -1 gives "hello[X]", since a negative index or one not
     * below the length appends at the end.
     */
    private static String inserCorid(InsertPattern p, String text, String corid) {

        StringBuilder newText = new StringBuilder();

        if (p.index < 0 || p.index >= text.length()) newText.append(text); // no index or out of range: just copy
        if (p.index > 0 && p.index < text.length()) newText.append(text.substring(0,p.index));
        // we are now at beginning of string or some index in string
        if (p.prefix != null) newText.append(p.prefix);
        newText.append(corid); // always add correlation Id if substitutor is found
        if (p.suffix != null) newText.append(p.suffix);
        if (p.index == 0) newText.append(text); // we placed at beginning of string: now copy whole thing

        // check for middle and end of string
        if (p.index > 0 && p.index < text.length()) newText.append(text.substring(p.index));

        return newText.toString();
    }

    /**
     * Returns origObject itself unless setup is done, correlation is enabled, the value is a
     * String, the thread has an id and some pattern matches.
     */
    public static Object substituteResult(Object invokedObject, Object origObject) {

        // check if we are still initializing
        if (! isInitialized) {
            return origObject;
        }

        // check if disabled
        if (! LogCorrelationTracer.isLoggerCorrelationEnabled()) {
            return origObject;
        }

        if (origObject instanceof String) {
            // Null on a thread where LogCorrelationTracer.ITracer_startTrace has not run, which
            // leaves the value untouched.
            String corid = LogCorrelationTracer.getCorrelationId();
            if (corid != null) {
                String text = (String)origObject;
                InsertPattern p = findMatch(text);
                if (p == null) {
                    return origObject;
                }
                String newText = inserCorid(p, text, corid);
                return newText;
            }
        }

        return origObject;
    }

}
