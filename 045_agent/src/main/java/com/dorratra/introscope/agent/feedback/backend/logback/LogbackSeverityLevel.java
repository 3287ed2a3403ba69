/*
 * Translates between the agent's SeverityLevel values, logback Level objects, integer codes and
 * level names. Logback has no FATAL or VERBOSE, so FATAL shares the ERROR Level object and VERBOSE
 * shares the DEBUG one, while each keeps an integer code of its own. Because of these shared
 * objects, some translations do not round-trip.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.classic.Level;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.wilyassert.Assertion;

import java.util.Locale;

public class LogbackSeverityLevel {

    public static final int OFF_INT = Level.OFF_INTEGER;
    /**
     * FATAL's code sits 10000 above ERROR's, and VERBOSE's sits 5000 below INFO's, between INFO
     * and DEBUG, so the codes keep their order even though the Level objects are shared.
     */
    public static final int FATAL_INT = Level.ERROR_INTEGER + 10000;
    public static final int ERROR_INT = Level.ERROR_INTEGER;
    public static final int WARN_INT = Level.WARN_INTEGER;
    public static final int INFO_INT = Level.INFO_INTEGER;
    public static final int VERBOSE_INT = Level.INFO_INTEGER - 5000;
    public static final int DEBUG_INT = Level.DEBUG_INTEGER;
    public static final int TRACE_INT = Level.TRACE_INTEGER;
    public static final int ALL_INT = Level.ALL_INTEGER;

    public final static Level OFF = Level.OFF;
    /**
     * FATAL is the same object as ERROR, and VERBOSE the same object as DEBUG, so identity checks
     * cannot tell them apart.
     */
    public final static Level FATAL = Level.ERROR;
    public final static Level ERROR = Level.ERROR;
    public final static Level WARN = Level.WARN;
    public final static Level INFO = Level.INFO;
    public final static Level VERBOSE = Level.DEBUG;
    public final static Level DEBUG = Level.DEBUG;
    public final static Level TRACE = Level.TRACE;
    public final static Level ALL = Level.ALL;

    /**
     * Compares the code exactly against each constant and returns defaultLevel for anything else.
     * For example, VERBOSE_INT gives Level.DEBUG, and 12345 gives defaultLevel.
     */
    public static Level toLevel(int val, Level defaultLevel) {
        Level sl;
        if (val == ALL_INT) {
            sl = ALL;
        } else if (val == TRACE_INT) {
            sl = TRACE;
        } else if (val == DEBUG_INT) {
            sl = DEBUG;
        } else if (val == VERBOSE_INT) {
            sl = VERBOSE;
        } else if (val == INFO_INT) {
            sl = INFO;
        } else if (val == WARN_INT) {
            sl = WARN;
        } else if (val == ERROR_INT) {
            sl = ERROR;
        } else if (val == FATAL_INT) {
            sl = FATAL;
        } else if (val == OFF_INT) {
            sl = OFF;
        } else {
            sl = defaultLevel;
        }
        return sl;
    }

    /**
     * Unknown codes fall back to INFO.
     */
    public static Level toLevel(int val) {
        return toLevel(val, INFO);
    }

    /**
     * Upper-cases with Locale.US so matching does not depend on the default locale's case rules.
     * Null and unknown names return defaultLevel; "fatal" gives Level.ERROR, and "bogus" gives the
     * default.
     */
    public static Level toLevel(String sArg, Level defaultLevel) {
        if (sArg == null) {
            return defaultLevel;
        }
        String s = sArg.toUpperCase(Locale.US);

        Level sl;
        if (s.equals("ALL")) {
            sl = ALL;
        } else if (s.equals("TRACE")) {
            sl = TRACE;
        } else if (s.equals("DEBUG")) {
            sl = DEBUG;
        } else if (s.equals("VERBOSE")) {
            sl = VERBOSE;
        } else if (s.equals("INFO")) {
            sl = INFO;
        } else if (s.equals("WARN")) {
            sl = WARN;
        } else if (s.equals("ERROR")) {
            sl = ERROR;
        } else if (s.equals("FATAL")) {
            sl = FATAL;
        } else if (s.equals("OFF")) {
            sl = OFF;
        } else {
            sl = defaultLevel;
        }
        return sl;
    }

    public static Level getLogbackSeverityLevel(SeverityLevel severityLevel) {
        // INFO is the starting value and is kept for any input that matches no branch; there is no
        // branch for a FATAL severity.
        Level result = LogbackSeverityLevel.INFO;
        if (severityLevel == SeverityLevel.OFF) {
            result = LogbackSeverityLevel.OFF;
        } else if (severityLevel == SeverityLevel.ERROR) {
            result = LogbackSeverityLevel.ERROR;
        } else if (severityLevel == SeverityLevel.WARN) {
            result = LogbackSeverityLevel.WARN;
        } else if (severityLevel == SeverityLevel.INFO) {
            result = LogbackSeverityLevel.INFO;
        } else if (severityLevel == SeverityLevel.VERBOSE) {
            result = LogbackSeverityLevel.VERBOSE;
        } else if (severityLevel == SeverityLevel.DEBUG) {
            result = LogbackSeverityLevel.DEBUG;
        } else if (severityLevel == SeverityLevel.TRACE) {
            result = LogbackSeverityLevel.TRACE;
        } else if (severityLevel == SeverityLevel.ALL) {
            result = LogbackSeverityLevel.ALL;
        } else {
            Assertion.wilyFail("Unknown SeverityLevel: " + severityLevel);
        }
        return result;
    }

    public static SeverityLevel getSeverityLevelFromLogback(Level level) {
        // Identity checks run in this order, so Level.DEBUG meets the VERBOSE test first and comes
        // back as SeverityLevel.VERBOSE, never DEBUG. For example, setLevel with DEBUG followed by
        // getLevel returns VERBOSE.
        SeverityLevel result = null;
        if (level == ERROR) {
            result = SeverityLevel.ERROR;
        } else if (level == WARN) {
            result = SeverityLevel.WARN;
        } else if (level == INFO) {
            result = SeverityLevel.INFO;
        } else if (level == VERBOSE) {
            result = SeverityLevel.VERBOSE;
        } else if (level == DEBUG) {
            result = SeverityLevel.DEBUG;
        } else if (level == TRACE) {
            result = SeverityLevel.TRACE;
        } else if (level == ALL) {
            result = SeverityLevel.ALL;
        } else if (level == OFF) {
            result = SeverityLevel.OFF;
        } else if (level == null) {
            // No level set on the logger
            result = null;
        } else {
            Assertion.wilyFail("Unknown SeverityLevel: " + level);
        }
        return result;
    }
}
