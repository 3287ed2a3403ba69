/*
 * Logs a debug line for each probed call, naming the instrumentation point and a shortened
 * rendering of its arguments, optionally only when some argument matches the regex given in the
 * "name" attribute. The first time a given runtime class is seen on the invocation object,
 * dumpClassInfo also logs that class's directly declared interfaces and its superclass.
 * runTimeClassCache keeps that dump to once per class name for each tracer instance, and the
 * tracer is never shut off.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.logger.LogCorrelationConstants;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogExplorationTracer extends ASingleInstanceTracerFactory {

    /**
     * Longer argument strings are cut to this many characters and followed by "...".
     */
    private static final int MAX_PARAM_LEN = 64;
    private ReentrancyLevel fReEntryLeveL;
    private static Module sModule = LogCorrelationConstants.kModule;
    private final IModuleFeedbackChannel feedback;
    private final String probeClass;
    private final String instrumentationPoint;
    private final IAgent agent;
    private final Pattern searchPattern;

    private final ConcurrentHashMap<String, Boolean> runTimeClassCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * @param agent
     * @param attributeListing
     * @param probeIdentification
     * @param sample
     */
    public LogExplorationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
        this.agent = agent;
        fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.probeClass = probeIdentification.getProbeClassName();
        // For class a.B, method run and descriptor ()V this reads "a.B run()V".
        this.instrumentationPoint = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName()
        + probeIdentification.getProbeMethodDescriptor();
        String pattern = attributeListing.get("name");
        // A missing name or ".*" means no filtering, so no regex runs per call.
        if (pattern != null && !".*".equals(pattern)) {
            searchPattern = Pattern.compile(pattern);
        } else {
            searchPattern = null;
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_startTrace(int index, InvocationData data) {

        StringBuilder argString = new StringBuilder("(");

        // With no filter every call matches; otherwise at least one non-null argument's toString
        // must contain a match, since find does not need the whole string to match.
        boolean matches = searchPattern == null;

        // Arguments ("abc", 5, null) render as ("abc", 5, null): strings are quoted, others use
        // toString, and a 70-character string keeps its first 64 characters plus "..." inside the
        // quotes.
        for (int i = 0; i < data.getInvocationParameterCount(); i++) {
            Object arg = data.getInvocationParameterAsObject(i);
            if (i > 0) argString.append(", ");
            if (arg != null) {
                String str = arg.toString();
                if (arg instanceof String) argString.append("\"");
                if (searchPattern != null) {
                    Matcher m = searchPattern.matcher(str);
                    if (m.find()) matches = true;
                }
                if (str.length() > MAX_PARAM_LEN) {
                    argString.append(str.substring(0,MAX_PARAM_LEN));
                    argString.append("...");
                } else {
                    argString.append(str);
                }
                if (arg instanceof String) argString.append("\"");
            } else {
                argString.append("null");
            }
        }
        argString.append(")");
        // Non-matching calls log nothing and never reach the class dump.
        if (! matches) return; // skip log if we do not match

        String runtimeClass = null;
        Class clazz = null;

        // Null for a static method, which gives the "static" form of the log line below.
        Object obj = data.getInvocationObject();
        if (obj != null) {
            clazz = obj.getClass();
        }

        if (clazz != null) {
            runtimeClass = clazz.getName();
            // putIfAbsent returns null only to the first caller for a name, so concurrent first
            // calls still dump a class once.
            Boolean there = runTimeClassCache.putIfAbsent(runtimeClass, Boolean.valueOf(true));
            if (there == null) dumpClassInfo(agent, data);
        }

        // The runtime class is shown only when it differs from the probed class, as in "a.C->a.B
        // run()V (...)".
        if (runtimeClass == null) {
            feedback.debug(sModule, "static" + instrumentationPoint + " " + argString.toString());
        } else if (probeClass.equals(runtimeClass)) {
            feedback.debug(sModule, instrumentationPoint + " " + argString.toString());
        } else {
            feedback.debug(sModule, runtimeClass + "->" + instrumentationPoint + " " + argString.toString());
        }
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        // nothing to do here
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLeveL;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Synchronized on the tracer, so two dumps from the same tracer do not interleave. It is only
     * reached with a non-null invocation object, reloads the runtime class by name through that
     * class's own loader without initializing it, then logs the interfaces and superclass.
     */
    synchronized void dumpClassInfo(IAgent agent, InvocationData data) {

        Object obj = data.getInvocationObject();
        Class className = data.getInvocationObject().getClass();
        ClassLoader cl = className.getClassLoader();
        String cName = className.getName();
        Class clazz = null;

        try {
            clazz = Class.forName(cName, false, cl);

            if (clazz != null) {
                feedback.debug("clazz is " + clazz.getName());
            } else {
                if (cl != null) feedback.debug("clazz is null and cannot be loaded by " + cl.toString());
                clazz = Class.forName(cName, false, cl.getParent());
            }
            if (clazz == null) {
                if (cl != null && cl.getParent() != null) feedback.debug("clazz is still null and cannot be loaded by " + cl.getParent().toString());
                clazz = Class.forName(cName, false, ClassLoader.getSystemClassLoader());
            }
            if (clazz == null) {
                feedback.debug("clazz is still null and cannot be loaded by the System CL either: " + ClassLoader.getSystemClassLoader().toString());
            }
        } catch (ClassNotFoundException e) {
            // Any failure in the lookup is reported as an error and leaves clazz null, so the
            // class details below are skipped.
            feedback.error(e);
        } catch (Throwable t) {
            feedback.error(t);
        }

        if (obj != null && clazz != null) {
            feedback.debug(sModule, "Runtime Class: " + className + "(" + clazz.getName() + ")");
            // getInterfaces lists only the interfaces this class declares directly, not those
            // inherited from superclasses.
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null && interfaces.length > 0) {
                for (int i =0; i < interfaces.length; i++) {
                    String interfaceName = interfaces[i].getName();
                    feedback.debug(sModule, "Implements: " + interfaceName);
                }
            }
            Class superClass = clazz.getSuperclass();
            if (superClass != null) {
                feedback.debug(sModule, "Extends: " + superClass.getName());
            }
        }
    }
}
