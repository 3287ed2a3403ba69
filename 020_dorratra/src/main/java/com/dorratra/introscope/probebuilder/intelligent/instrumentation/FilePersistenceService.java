/*
 * Queues method tracing directives from any thread and periodically writes them to the PBD file
 * through FilePersistenceHelper. Callers add entries with the static persistInstrumentation
 * methods into a shared concurrent repository, bounded by the queue and trace-directive clamps.
 * run drains that repository into a per-class map, filters it and persists it, keeping the batch
 * for the next run if writing fails. The enums give each tracing type its tracer class, alias,
 * metric path template and the directive regex that recognizes it.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.cmp.directives.apply.PersistenceFileLockHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassMethodInfo;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FilePersistenceService implements Runnable, IDirectiveLoadListener{

    /**
     * Shared queue keyed by "class,method,signature,TYPE", with the four parts as the value, e.g.
     * key "a.B,run,()V,EXIT_POINT" maps to {"a.B","run","()V","EXIT_POINT"}.
     */
    private static final ConcurrentHashMap<String,String[]> REPOSITORY = new ConcurrentHashMap<String,String[]>();
    /**
     * Number of REPOSITORY entries, used for the queue clamp check; incremented only when
     * putIfAbsent inserts and decremented for each drained entry.
     */
    private static final AtomicInteger PAIRS_COUNT = new AtomicInteger(0);
    
    public enum DirectiveType {
        INSTRUMENT, SKIP
    }

    public enum TracerInfo {
        ENTRYPOINT("com.dorratra.introscope.agent.trace.hc2.EntryPointTracer", "EntryPointTracer", "\"Automatic Entry Points|{classname}|{method}\""),
        ENTRYPOINT_MARKER("com.dorratra.introscope.agent.trace.hc2.EntryPointBoundaryMarkerTracer", "EntryPointBoundaryMarker","\"-\""),
        EXITPOINT("com.dorratra.introscope.agent.trace.hc2.ExitPointTracer","ExitPointTracer", "\"Backends|{domain}|{classname}|{method}\""),
        EXITPOINT_ERROR_REPORTER("com.dorratra.introscope.agent.trace.hc2.ExitPointErrorTracer","ExitPointErrorTracer", "\"Backends|{domain}|{classname}|{method}:Errors Per Interval\""),
        EXITPOINT_BACKEND("com.dorratra.introscope.agent.trace.hc2.ExitPointBackendTracer", "ExitPointBackendTracer", "\"Backends|{domain}\"");

        private String className;
        private String alias;
        private String resourcePath;

        private TracerInfo(String clsName, String alias, String resourcePath) {
            this.className = clsName;
            this.alias = alias;
            this.resourcePath = resourcePath;

        }

        public String getClassName() {
            return className;
        }

        public String getAlias() {
            return alias;
        }

        public String getResourcePath() {
            return resourcePath;
        }

    }

    public enum TracingType {
        ENTRY_POINT(TracerInfo.ENTRYPOINT, DirectiveType.INSTRUMENT), ENTRY_POINT_MARKER(TracerInfo.ENTRYPOINT_MARKER, DirectiveType.INSTRUMENT), EXIT_POINT(
                TracerInfo.EXITPOINT, DirectiveType.INSTRUMENT), EXIT_POINT_ERROR_REPORTING(TracerInfo.EXITPOINT_ERROR_REPORTER, DirectiveType.INSTRUMENT), EXIT_POINT_BACKEND(
                TracerInfo.EXITPOINT_BACKEND, DirectiveType.INSTRUMENT), SKIP(null, DirectiveType.SKIP);

        /**
         * Filled once by the static block below; forName returns null for any name that is not one
         * of these constants.
         */
        private static final Map<String, TracingType> nameToValueMap = new HashMap<String, TracingType>(3);

        private TracerInfo tracerInfo;
        private DirectiveType directiveType;
        private String directveRegex;
        static {
            for (TracingType e : EnumSet.<TracingType> allOf(TracingType.class)) {
                nameToValueMap.put(e.name(), e);
            }
        }

        private TracingType(TracerInfo tracerInfo, DirectiveType directiveType) {
            this.tracerInfo = tracerInfo;
            this.directiveType = directiveType;
            // Instrumenting types get a four-group regex matching a
            // TraceOneMethodWithParametersOfClass line with class, method, this type's alias and a
            // quoted path; SKIP gets a two-group regex for class and method.
            if (this.tracerInfo != null && this.directiveType == DirectiveType.INSTRUMENT) {
                this.directveRegex = "TraceOneMethodWithParametersOfClass: ([\\S]+) ([\\S]+) (" + tracerInfo.getAlias() + ") (\".+\")";
            } else {
                this.directveRegex = "SkipMethodForClass: ([\\S]+) ([\\S]+)";
            }
        }

        public TracerInfo getTracerInfo() {
            return tracerInfo;
        }

        public String getDirectiveRegex() {
            return directveRegex;
        }

        public static TracingType forName(String name) {
            return nameToValueMap.get(name);
        }

        public DirectiveType getDirectiveType() {
            return directiveType;
        }

    }

    /**
     * Fixed groupings of types for an entry point (2) and an exit point (3), shaped for the array
     * overload of persistInstrumentation.
     */
    public static final TracingType ENTRY_POINT_TRACINGS[] = new TracingType[2];
    public static final TracingType EXIT_POINT_TRACINGS[] = new TracingType[3];
    static {
        ENTRY_POINT_TRACINGS[0] = TracingType.ENTRY_POINT;
        ENTRY_POINT_TRACINGS[1] = TracingType.ENTRY_POINT_MARKER;
        EXIT_POINT_TRACINGS[0] = TracingType.EXIT_POINT_BACKEND;
        EXIT_POINT_TRACINGS[1] = TracingType.EXIT_POINT;
        EXIT_POINT_TRACINGS[2] = TracingType.EXIT_POINT_ERROR_REPORTING;
    }
    
    private final IAgent agent;
    /**
     * Batch drained from REPOSITORY but not yet written, keyed by reflection-friendly class name.
     */
    private HashMap<String, ClassMethodInfo> filteredMethods = new HashMap<String, ClassMethodInfo>();
    private boolean hasAgentStarted = false;
    /**
     * Volatile because the listener callback sets it and run clears it, possibly on different
     * threads.
     */
    private volatile boolean hasPbdStateChanged = false;
    

    /**
     * Registering with the dynamic instrumentation transformer is what makes
     * notifyDirectivesLoaded reach this instance.
     */
    public FilePersistenceService(IAgent agent) {
        this.agent = agent;
        this.agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().registerDirectiveLoadListener(this);
        FilePersistenceHelper.init(agent);
    }


	/**
     * Adds new method traces to the persistence queue
     * 
     * @param className
     * @param methodName
     * @param signature
     * @param types to trace
     */
    public static boolean persistInstrumentation(String className, String methodName, String signature, TracingType[] types) {

        boolean status = true;
        // &= still runs every call, so later types are queued even after one is refused; the
        // result is true only if all were accepted or already queued, and true for an empty array.
        for (TracingType type : types) {
            status &= persistInstrumentation(className, methodName, signature, type);
        }
        return status;
    }

    /**
     * Adds new method trace to the persistence queue
     * 
     * @param className
     * @param methodName
     * @param signature
     * @param type to trace
     */
    public static boolean persistInstrumentation(String className, String methodName, String signature, TracingType type) {
        String directiveType;
        String key;
        String str[];

        directiveType = type.name();
        key = className + "," + methodName + "," + signature + "," + directiveType;
        str = new String[] { className, methodName, signature, directiveType };

        // A duplicate key returns true even when a clamp is hit: with a queue clamp of 50 and 50
        // entries queued, re-adding a queued key returns true while a new key returns false.
        boolean traceDirectivesClampHit = (FilePersistenceHelper.getInstrumentedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize());
        boolean queueSizeClampHit = (PAIRS_COUNT.intValue() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize());
        if (REPOSITORY.containsKey(key)) {
            // entry already exists
            return true;
        } else if (traceDirectivesClampHit || queueSizeClampHit) {
            return false;
        } else {
            // putIfAbsent covers another thread inserting the same key after the check, so the
            // counter rises once per key.
            if (REPOSITORY.putIfAbsent(key, str) == null) {
                PAIRS_COUNT.getAndIncrement();
            }
            return true;
        }
    }

    
    public static String[] getValue(String key) {
        return REPOSITORY.get(key);
    }

    public static int getQueueSize() {
        return PAIRS_COUNT.intValue();
    }

    @Override
    /**
     * Notify when PBD file is loaded
     * @param settings
     */
    public void notifyDirectivesLoaded(Object settings) {
        // Only records the event; run reports the sustainability metrics on its next invocation.
        hasPbdStateChanged = true;
    }
    
    @Override
    /**
     * Should be a no-op in intelligent instrumentation
     */
    public void notifyRedefinitionComplete() {
    }

    
    @Override
    public void run() {

        try {
            // Clamp state is refreshed and logged on every run, before the lock check, so it is
            // reported even when persistence cannot proceed.
            FilePersistenceHelper.updateClampBitMasks(this);
            FilePersistenceHelper.checkAndLogClampStatus();
            if(!PersistenceFileLockHelper.initializeSuccessful) {
            	return;
            }
            // Draining only once the previous batch is written means a failed batch is retried
            // unchanged instead of merged with new requests.
            if (filteredMethods.isEmpty()) {
                populateFromRequestRepo(filteredMethods);
                if (Logger.isDebugEnabled() && !filteredMethods.isEmpty()) {
                    Logger.logDebugMessage("FilePersistenceService - processing new request for persistence of method tracing directives: " + filteredMethods);
                }
            }

            filteredMethods = FilePersistenceHelper.filter(filteredMethods);
            if (Logger.isDebugEnabled() && !filteredMethods.isEmpty()) {
                Logger.logDebugMessage("FilePersistenceService - method tracing directives after filtration: " + filteredMethods);
            }
            // persist all pending tracing directives to PBD file. If failed,
            // retry will happen in next invocation
            boolean success = FilePersistenceHelper.persistDirectivesToFile(filteredMethods);
            if (success) {
                filteredMethods.clear();

                Logger.logDebugMessage("FilePersistenceService - successfully persisted tracing directives");
            }
            // handle buffered scenario - report sustainabilityMetrics once
            // agent started and pbd file is loaded
            if (!hasAgentStarted) {
                FilePersistenceHelper.reportSustainabilityMetrics();
                hasAgentStarted = true;
            }
            if (hasPbdStateChanged) {
                FilePersistenceHelper.reportSustainabilityMetrics();
                hasPbdStateChanged = false;
            }

        } catch (Throwable e) {
            Logger.logDebugMessage("Unexpected exception in persistency service ", e);
        }
    }
    
    
    /**
     * Moves each entry the iterator sees from REPOSITORY into classToMethodsMap, one
     * ClassMethodInfo per class; entries added concurrently may be picked up now or on a later
     * pass.
     */
    private void populateFromRequestRepo(HashMap<String, ClassMethodInfo> classToMethodsMap) {
        Iterator<String> toPersistIterator = REPOSITORY.keySet().iterator();
        IClassName iClass = null;
        String tempKey;
        String[] tempValue;
        String className;

        while (toPersistIterator.hasNext()) {
            tempKey = toPersistIterator.next();
            tempValue = getValue(tempKey);

            try {
                iClass = ClassName.getClassName(tempValue[0]);
                className = iClass.getReflectionFriendlyQualifiedNameString();
                
                ClassMethodInfo cMInfo = classToMethodsMap.get(className);
                if (cMInfo == null) {
                    cMInfo = new ClassMethodInfo(className);
                    classToMethodsMap.put(className, cMInfo);
                }

                cMInfo.addMethod(tempValue[1], tempValue[2], TracingType.forName(tempValue[3]));
            } catch (InvalidClassNameException e) {
                Logger.logException("Could not get the class name.", e);
            }
            toPersistIterator.remove();
            PAIRS_COUNT.decrementAndGet();
        }

    }

    HashMap<String, ClassMethodInfo> getToPersistMap() {
        return filteredMethods;
    }

}
