/*
 * Records blame-point metrics for traced invocations. On start it names the component, pushes it
 * onto the invocation's blame stack, stores the wall-clock start time and increments a
 * concurrent-invocation counter. On finish it pops the component, takes a blame stack snapshot,
 * records elapsed time and one per-interval incident, and decrements the counter; when the stack's
 * default backend matches the component, it also feeds a backend group. Per-component accumulators
 * are bundled in DataAccumulatorGroup and cached per thread in MetricGroupContainerCache, which is
 * reset whenever the factory's removal key changes. ITracer_finishTrace needs an earlier
 * ITracer_startTrace with the same tracerIndex and InvocationData, because it reads the component
 * name and counter stored at that index.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves every traced call, so per-invocation state lives in InvocationData at
 * tracerIndex, and per-component accumulators live in the per-thread cache rather than in fields.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactory
    implements ITracer
{

    /*
     * suffixes appended to the component name to address each standard sub-metric
     */
    private String responseTimeAttrSuffix;
    private String perIntervalAttrSuffix;
    private String concurrentAttrSuffix;
    private String errorsAttrSuffix;
    private String stallsAttrSuffix;

    //  corresponding renaming capability for the sub-metrics names
    private String renamedResponseTimeAttrSuffix = null;
    /**
     * Each renamed suffix stays null unless its tracer parameter is given. The get*MetricName
     * methods prefer it, but the single-argument get*DataAccumulator overloads always use the
     * default suffix.
     */
    private String renamedPerIntervalAttrSuffix = null;
    private String renamedConcurrentAttrSuffix = null;
    private String renamedErrorsAttrSuffix = null;
    private String renamedStallsAttrSuffix = null;

    /**
     * Computed once in the constructor and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReentrancyLevel;

    /**
     * The five display names below form the default suffixes; kStallAttr and kErrorsAttr are also
     * used as the parameter keys for renaming those two metrics.
     */
    private static final String kStallAttr = "Stall Count";
    private static final String kResponseTimeAttr = "Average Response Time (ms)";
    private static final String kPerIntervalAttr = "Responses Per Interval";
    private static final String kConcurrentAttr = "Concurrent Invocations";
    private static final String kErrorsAttr = "Errors Per Interval";
    /**
     * Tracer parameter read only when the agent's blame type is something other than boundary.
     */
    private static final String kForceStandardBlameMetricsKey = "forcestandardmetrics";
    /**
     * Used by getFrontendNameForComponent: rootName "Shop" gives "Frontends|Apps|Shop".
     */
    protected static final String kAppsMetricGroupPrefix = "Frontends|Apps|";
    /**
     * Fixed at construction; when false, new groups get no errors or stalls accumulators and
     * nothing is forced to exist on finish.
     */
    private final boolean fShouldForceStandardBlameMetrics;
    /**
     * Boolean(String) is true only for "true" in any letter case, so a missing manageejbcontext
     * parameter means false.
     */
    private final boolean fShouldManageEJBContext;
    /**
     * Shared by both group lookups; each thread sees its own map inside it.
     */
    protected MetricGroupContainerCache metricGroupContainerCache;

    /**
     * Builds each of the five sub-metric suffixes as ":" plus the default display name, then
     * overrides it when the matching parameter is set. cacheSuffix joins the renamed names with
     * ":" in the order response time, per interval, concurrent, stalls, errors. For example,
     * responsetimemetric "RT" plus perintervalmetric "Count" gives "RT:Count".
     */
    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
        Object sampleTracedObject) 
    {
        // Must run first, because getParameter, getAgent and calculateBooleanParameter below read
        // state set up by the superclass.
        super(agent, parameters, probe, sampleTracedObject);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        /*
         * standard blame metrics are forced unless the blame type is not boundary and the
         * forcestandardmetrics parameter says otherwise
         */
        fShouldForceStandardBlameMetrics = resolveForceStandardMetricsToExistProperty();
        //no renamed metrics by default
        cacheSuffix = null;
        // When true, component names are canonicalized before being used as cache keys and group
        // names. The field initializer at the bottom runs before this body, so it does not
        // overwrite this value.
        optimizeMemory = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.reduceAgentMemoryOverhead",
          false);

        metricGroupContainerCache = new MetricGroupContainerCache();
        //check for custom renaming of response time metric, if none the default suffix is used
        responseTimeAttrSuffix = ":" + kResponseTimeAttr;
        // Only the text after ":" is replaced: "Avg RT" makes the timer metric "comp:Avg RT"
        // instead of "comp:Average Response Time (ms)".
        String renamedMetric = getParameter("responsetimemetric");//process the renamed metric 
        if (renamedMetric != null)
        {
            renamedResponseTimeAttrSuffix = ":" + renamedMetric;
            cacheSuffix = renamedMetric;
        }
        //check for custom renaming of Responses Per Interval metric, if none the default suffix is used
        perIntervalAttrSuffix = ":" + kPerIntervalAttr;
        renamedMetric = getParameter("perintervalmetric");//process the renamed metric 
        if (renamedMetric != null)
        {
            renamedPerIntervalAttrSuffix = ":" + renamedMetric;
            if (cacheSuffix == null)
            {
                cacheSuffix = renamedMetric;
            }
            else
            {
                cacheSuffix = cacheSuffix + ":" + renamedMetric;
            }
        }

        //check for custom renaming of Concurrent Invocations metric, if none the default suffix is used
        concurrentAttrSuffix = ":" + kConcurrentAttr;
        renamedMetric = getParameter("concurrentmetric");//process the renamed metric 
        if (renamedMetric != null)
        {
            renamedConcurrentAttrSuffix = ":" + renamedMetric;
            if (cacheSuffix == null)
            {
                cacheSuffix = renamedMetric;
            }
            else
            {
                cacheSuffix = cacheSuffix + ":" + renamedMetric;
            }
        }

        //check for custom renaming of Stall Count metric, if none the default suffix is used
        stallsAttrSuffix = ":" + kStallAttr;
        // Keyed by the display text "Stall Count" itself, unlike the lowercase keys used above.
        renamedMetric = getParameter(kStallAttr);//process the renamed metric 
        if (renamedMetric != null)
        {
            renamedStallsAttrSuffix = ":" + renamedMetric;
            if (cacheSuffix == null)
            {
                cacheSuffix = renamedMetric;
            }
            else
            {
                cacheSuffix = cacheSuffix + ":" + renamedMetric;
            }
        }

        //check for custom renaming of Errors Per Interval metric, if none the default suffix is used
        errorsAttrSuffix = ":" + kErrorsAttr;
        // Keyed by the display text "Errors Per Interval", in the same way as the stall parameter.
        renamedMetric = getParameter(kErrorsAttr);//process the renamed metric 
        if (renamedMetric != null)
        {
            renamedErrorsAttrSuffix = ":" + renamedMetric;
            if (cacheSuffix == null)
            {
                cacheSuffix = renamedMetric;
            }
            else
            {
                cacheSuffix = cacheSuffix + ":" + renamedMetric;
            }
        }
        // Read once, so the EJB-context behaviour cannot change for the life of this tracer.
        fShouldManageEJBContext = new Boolean(getParameter("manageejbcontext"));
    }

    /**
     * Traced cases: no agent properties gives true; a blame type that is null or "boundary" in any
     * case gives true; any other type, such as "thread", returns the forcestandardmetrics
     * parameter, which defaults to true.
     */
    protected final boolean resolveForceStandardMetricsToExistProperty()
    {
        //strategy is to default to true if nothing is set to the contrary
        boolean shouldForce = true;
        boolean useBoundaryBlame = true;
        IndexedProperties props = getAgent().IAgent_getIndexedProperties();

        if (props != null)
        {

            String blameType = props.getProperty("introscope.agent.blame.type");

            if (blameType != null)
            {
                useBoundaryBlame = blameType.equalsIgnoreCase("boundary");
            }

            if (!useBoundaryBlame)
            {
                shouldForce = calculateBooleanParameter(kForceStandardBlameMetricsKey, true);
            }
        }
        return shouldForce;
    }

    /**
     * Overridable hook called once per start; finish reuses the name stored in InvocationData
     * rather than calling this again.
     */
    protected String getComponentName(InvocationData data)
    {
        return formatParameterizedName(data);
    }

    /**
     * The callback lets the ComponentTracer fill a parameter map for this component. It first
     * copies the invocation's own parameters, then adds this tracer's configured ones, so a key
     * set here replaces one of the same name from the invocation.
     */
    protected void addComponentToBlameStack(String component, final InvocationData data)
    {
        IComponentParameterCallback callback = new IComponentParameterCallback()
        {
            @SuppressWarnings("unchecked")
            public void IComponentParameterCallback_addParameters(Map parameters)
            {
                data.IComponentParameterCallback_addParameters(parameters);
                // Always present, unlike most of the optional entries below.
                parameters.put("Resource Name", getNameParameter());

                String declaringClassName = getParameter("declaringClass");

                if (declaringClassName != null)
                {
                    Object clsName = parameters.get("Class");

                    // Added only when it differs from the "Class" entry: declaringClass "Base"
                    // with Class "Impl" adds it, while an equal value leaves it out. If "Class" is
                    // absent, equals(null) is false and the entry is added.
                    if (!declaringClassName.equals(clsName))
                    {
                        parameters.put("Declaring Class", declaringClassName);
                    }
                }

                String groupName = getParameter("groupName");

                if (groupName != null)
                {
                    parameters.put("Group Name", groupName);
                }

                String tracerName = getParameter("tracerName");

                if (tracerName != null)
                {
                    parameters.put("Tracer Name", tracerName);
                }

                String labelName = getParameter("label");

                if (labelName != null)
                {
                    parameters.put("Label", labelName);
                }

                // "Is dynamic" and "Is temporary" are always written, defaulting to the string
                // "false", so consumers can rely on both keys.
                String isDynamic = getParameter("dynamic");

                if (isDynamic != null)
                {
                    parameters.put("Is dynamic", isDynamic);
                }
                else
                {
                    parameters.put("Is dynamic", "false"); //set to false if not specified
                }

                String isTransitory = getParameter("temporary");

                if (isTransitory != null)
                {
                    parameters.put("Is temporary", isTransitory);
                }
                else
                {
                    parameters.put("Is temporary", "false"); //set to false if not specified
                }

                String callingClassName = getParameter("callingClass");

                if (callingClassName != null)
                {
                    parameters.put("Calling Class", callingClassName);
                }

                String callingMethodName = getParameter("callingMethod");

                if (callingMethodName != null)
                {
                    parameters.put("Calling Method", callingMethodName);
                }
            }
        };
        ComponentTracer componentTracer = getComponentTracer();
        // true creates the stack if the invocation has none yet; this is the point where the stack
        // first has to exist.
        IBlameStack stack = data.getStack(componentTracer, true); //force stack creation
        componentTracer.addComponent(stack, component, callback);
    }

    /**
     * Pure string prefixing with no lookup; subclasses may override it to choose another metric
     * tree.
     */
    protected String getFrontendNameForComponent(String rootName)
    {
        return kAppsMetricGroupPrefix + rootName;
    }

    /**
     * Passes false so no stack is created here; it relies on the stack made in
     * addComponentToBlameStack.
     */
    protected void removeComponentFromBlameStack(String component, InvocationData data)
    {
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack stack = data.getStack(componentTracer, false);
        componentTracer.removeComponent(stack, component);
    }

    /**
     * The name is stored at tracerIndex so that finish works on exactly the same component key and
     * accumulator group, even if name formatting would give a different result later.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        String component = getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        doStartBlamePointTrace(tracerIndex, data, component);
        // The EJB context is set only after the blame point is started and is cleared in finish
        // only after the finish work, so that work happens outside the context.
        if (fShouldManageEJBContext)
        {
            getComponentTracer().setInEJBTracingContext();
        }
    }

    /**
     * The component is pushed before the start time is stored. The counter instance is saved in
     * InvocationData so finish decrements the same accumulator even if the per-thread cache is
     * reset in between.
     */
    protected void doStartBlamePointTrace(int tracerIndex, InvocationData data, String component)
    {
        // Reports the mapping from the configured name parameter to the formatted runtime
        // component name.
        notifyMetricListenerRuntimeFormat(getNameParameter(), component);
        addComponentToBlameStack(component, data);
        data.storeWallClockStartTime();
        DataAccumulatorGroup cachedGroup = getAccumulatorGroup(component);
        IIntegerFluctuatingCounterDataAccumulator ciCounter = cachedGroup.concurrentInvocationAccumulator;
        data.setCounterAt(ciCounter, tracerIndex);
        ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    /**
     * Reads the name stored by ITracer_startTrace at this index instead of recomputing it.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        String component = data.getComponentNameAt(tracerIndex);
        doFinishBlamePointTrace(tracerIndex, data, component);
        if (fShouldManageEJBContext)
        {
            getComponentTracer().clearInEJBTracingContext();
        }
    }

    /**
     * The component is removed first and the snapshot is taken afterwards. Both the timer and
     * per-interval accumulators receive the same snapshot, and the group is looked up again by
     * name rather than reusing the one fetched at start.
     */
    protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data, String component)
    {
        removeComponentFromBlameStack(component, data);
        ComponentTracer componentTracer = getComponentTracer();
        IBlameStack stack = data.getStack(componentTracer, false);
        BlameStackSnapshot snap = componentTracer.getSnapshot(stack, component);
        DataAccumulatorGroup group = getAccumulatorGroup(component);
        // The elapsed time is measured from storeWallClockStartTime in doStartBlamePointTrace and
        // truncated to an int.
        group.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(),
            snap);
        group.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(snap);
        IIntegerFluctuatingCounterDataAccumulator ciCounter = data.getCounterAt(tracerIndex);

        // Stays null when no counter was stored at this index, and is then skipped.
        if (ciCounter != null)
        {
            ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
        // Errors and stalls get no data points here; they are only forced to exist for this
        // snapshot, so they report even with zero activity.
        if (shouldForceStandardBlameMetrics())
        {
            if (group.errorsAccumulator != null)
            {
                group.errorsAccumulator.forceMetricToExist(snap);
            }

            if (group.stallsAccumulator != null)
            {
                group.stallsAccumulator.forceMetricToExist(snap);
            }
        }
        // Index 0 holds the backend component and index 1 the backend name. The backend group is
        // recorded only when that component equals this one, using the default backend snapshot
        // and the same elapsed time. Its concurrent counter is never incremented or decremented.
        String[] defaultBackendData = componentTracer.getDefaultBackendData(stack);
        if (defaultBackendData != null)
        {
            String backendComponent = defaultBackendData[0];
            String backendName = defaultBackendData[1];

            if (backendComponent != null && backendName != null & backendComponent.equals(component))
            {
                BlameStackSnapshot defBackendSnap = componentTracer.getDefaultBackendSnapshot(stack);
                DataAccumulatorGroup backendGroup = getDefaultBackendAccumulatorGroup(backendName);
                backendGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(
                    data.getWallClockElapsedTimeAsInt(), defBackendSnap);
                backendGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(defBackendSnap);
                if (shouldForceStandardBlameMetrics())
                {
                    if (backendGroup.errorsAccumulator != null)
                    {
                        backendGroup.errorsAccumulator.forceMetricToExist(defBackendSnap);
                    }

                    if (backendGroup.stallsAccumulator != null)
                    {
                        backendGroup.stallsAccumulator.forceMetricToExist(defBackendSnap);
                    }
                }
            }
        }
    }

    /**
     * The lookup helpers below build the name from a caller-supplied or default suffix and go
     * straight to the factory. They neither use the per-thread cache nor register a metric group.
     */
    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component, String suffix)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component + suffix);
    }

    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component + responseTimeAttrSuffix);
    }

    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component, String suffix)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + suffix);
    }

    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + perIntervalAttrSuffix);
    }

    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component, String suffix)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + suffix);
    }

    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + errorsAttrSuffix);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component,
        String suffix)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + suffix);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component
            + concurrentAttrSuffix);
    }

    /**
     * Declared as a fluctuating counter, but obtained through the aggregating fluctuating counter
     * factory method, the same one createStallsDataAccumulator uses.
     */
    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component, String suffix)
    {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(component
            + suffix);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component)
    {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(component
            + stallsAttrSuffix);
    }

    /**
     * Plain holder for one component's accumulators. errorsAccumulator and stallsAccumulator stay
     * null when standard metrics are not forced, so readers null-check them.
     */
    public static class DataAccumulatorGroup
    {
        public IIntegerAggregatingDataAccumulator timerAccumulator;
        public ILongIntervalCounterDataAccumulator perIntervalAccumulator;
        public IIntegerFluctuatingCounterDataAccumulator concurrentInvocationAccumulator;
        public ILongIntervalCounterDataAccumulator errorsAccumulator;
        public IIntegerFluctuatingCounterDataAccumulator stallsAccumulator;
    }

    /**
     * Per-thread cache of accumulator groups keyed by component name. The cache is reset whenever the
     * removal key of the data accumulator factory changes.
     */
    protected static class MetricGroupContainerCache
    {

        /**
         * Each thread lazily gets its own HashMap of component name to DataAccumulatorGroup,
         * starting with capacity 2.
         */
        private ThreadLocal threadLocal = new ThreadLocal()
        {
            @Override
            protected Object initialValue()
            {
                return new HashMap(2);
            }

        };
        //removal key the current thread's cache was built for
        private ThreadLocal removalMetricDataLocalKey = new ThreadLocal()
        {
            @Override
            protected Object initialValue()
            {
                // A thread that has never called initialize reports key 0, so its cache counts as
                // valid only while the factory's removal key is also 0.
                return 0;
            }
        };

        public MetricGroupContainerCache()
        {
        }

        /**
         * Replaces the ThreadLocal object itself, which drops every thread's map, but records the
         * new key only for the calling thread. Any other thread whose stored key differs from the
         * factory's reinitializes on its next lookup.
         */
        public void initialize(int key)
        {
            threadLocal = new ThreadLocal()
            {
                @Override
                protected Object initialValue()
                {
                    return new HashMap(2);
                }
            };
            Integer mainKey = key;
            removalMetricDataLocalKey.set(mainKey);
        }

        /**
         * Unboxes this thread's stored key; the initial value guarantees a non-null Integer.
         */
        public int getRemovalKey()
        {
            Integer localKey = (Integer)removalMetricDataLocalKey.get();
            return localKey.intValue();
        }

        /**
         * Returns the calling thread's map, created empty on first access after construction or
         * after initialize.
         */
        @SuppressWarnings("unchecked")
        public HashMap getThreadLocalMap()
        {
            return (HashMap)threadLocal.get();
        }
    }

    /**
     * With a matching key, the group is read from this thread's map; a miss creates it, registers
     * it and stores it. With a stale key, the map is reset and the group is always rebuilt. For
     * example, if the factory key goes from 0 to 1, each thread's next call reinitializes and
     * re-registers every component group it touches.
     */
    protected DataAccumulatorGroup getAccumulatorGroup(String component)
    {
        DataAccumulatorGroup result = null;
        Map groupContainer = null;

        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey())
        {
            //cache valid just get the entry
            groupContainer = metricGroupContainerCache.getThreadLocalMap();
            result = (DataAccumulatorGroup)groupContainer.get(component);
        }
        else
        {
            //cache stale, reset it
            metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());
            groupContainer = metricGroupContainerCache.getThreadLocalMap();

        }

        if (result == null)
        {
            // Canonicalizing lets the many cache keys and group names share one String instance
            // per distinct component name.
            if (optimizeMemory)
            {
                component = CanonicalObjectPool.getCanonicalString(component);
            }

            result = createAccumulatorGroup(component);
            groupContainer.put(component, result);
        }

        return result;
    }

    /**
     * Same caching logic as getAccumulatorGroup and the same per-thread map, but keyed by the
     * backend name and built with the backend factory methods.
     */
    protected DataAccumulatorGroup getDefaultBackendAccumulatorGroup(String component)
    {
        DataAccumulatorGroup result = null;
        Map groupContainer = null;
        if (metricGroupContainerCache.getRemovalKey() == DataAccumulatorFactory.getRemovalMetricKey())
        {
            //cache valid just get the entry
            groupContainer = metricGroupContainerCache.getThreadLocalMap();
            result = (DataAccumulatorGroup)groupContainer.get(component);
        }
        else
        {
            //cache stale, reset it
            metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());
            groupContainer = metricGroupContainerCache.getThreadLocalMap();

        }

        if (result == null)
        {
            if (optimizeMemory)
            {
                component = CanonicalObjectPool.getCanonicalString(component);

            }

            result = createDefaultBackendAccumulatorGroup(component);
            groupContainer.put(component, result);
        }

        return result;
    }

    /**
     * Collects the metric of each new accumulator and registers them as one group under the
     * component name with the metric recording administrator. A group holds three metrics, or five
     * when standard metrics are forced.
     */
    @SuppressWarnings("unchecked")
    private DataAccumulatorGroup createAccumulatorGroup(String component)
    {
        ArrayList metrics = new ArrayList(5);
        DataAccumulatorGroup result = new DataAccumulatorGroup();
        result.timerAccumulator = createTimerDataAccumulator(getTimerMetricName(component));
        metrics.add(result.timerAccumulator.IDataAccumulator_getMetric());
        result.perIntervalAccumulator = createPerIntervalDataAccumulator(getPerIntervalMetricName(component));
        metrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());
        result.concurrentInvocationAccumulator = createConcurrentInvocationDataAccumulator(getConcurrentInvocationMetricName(component));

        metrics.add(result.concurrentInvocationAccumulator.IDataAccumulator_getMetric());

        if (shouldForceStandardBlameMetrics())
        {
            result.errorsAccumulator = createErrorsDataAccumulator(getErrorsMetricName(component));
            metrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());
            result.stallsAccumulator = createStallsDataAccumulator(getStallsMetricName(component));
            metrics.add(result.stallsAccumulator.IDataAccumulator_getMetric());

        }
        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(component, metrics);
        return result;
    }

    /**
     * Mirrors createAccumulatorGroup but uses the safeGetBackend* factory methods, and registers
     * the group under the backend name.
     */
    @SuppressWarnings("unchecked")
    private DataAccumulatorGroup createDefaultBackendAccumulatorGroup(String component)
    {
        ArrayList metrics = new ArrayList(5);
        DataAccumulatorGroup result = new DataAccumulatorGroup();
        result.timerAccumulator = createDefaultBackendTimerDataAccumulator(getTimerMetricName(component));

        metrics.add(result.timerAccumulator.IDataAccumulator_getMetric());
        result.perIntervalAccumulator = createDefaultBackendPerIntervalDataAccumulator(getPerIntervalMetricName(component));
        metrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());
        result.concurrentInvocationAccumulator = createDefaultBackendConcurrentInvocationDataAccumulator(getConcurrentInvocationMetricName(component));
        metrics.add(result.concurrentInvocationAccumulator.IDataAccumulator_getMetric());

        if (shouldForceStandardBlameMetrics())
        {
            result.errorsAccumulator = createDefaultBackendErrorsDataAccumulator(getErrorsMetricName(component));
            metrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());
            result.stallsAccumulator = createDefaultBackendStallsDataAccumulator(getStallsMetricName(component));
            metrics.add(result.stallsAccumulator.IDataAccumulator_getMetric());
        }
        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(component, metrics);
        return result;
    }

    /**
     * For component "Servlets|Cart" with no rename this gives "Servlets|Cart:Average Response Time
     * (ms)"; with responsetimemetric "RT" it gives "Servlets|Cart:RT". The four name methods below
     * follow the same pattern.
     */
    protected String getTimerMetricName(String component)
    {
        if (renamedResponseTimeAttrSuffix == null)
        {
            return component + responseTimeAttrSuffix;
        }
        return component + renamedResponseTimeAttrSuffix;
    }

    protected String getPerIntervalMetricName(String component)
    {
        if (renamedPerIntervalAttrSuffix == null)
        {
            return component + perIntervalAttrSuffix;
        }
        return component + renamedPerIntervalAttrSuffix;
    }

    private String getConcurrentInvocationMetricName(String component)
    {
        if (renamedConcurrentAttrSuffix == null)
        {
            return component + concurrentAttrSuffix;
        }
        return component + renamedConcurrentAttrSuffix;
    }

    protected String getErrorsMetricName(String component)
    {
        if (renamedErrorsAttrSuffix == null)
        {
            return component + errorsAttrSuffix;
        }
        return component + renamedErrorsAttrSuffix;
    }

    private String getStallsMetricName(String component)
    {
        if (renamedStallsAttrSuffix == null)
        {
            return component + stallsAttrSuffix;
        }
        return component + renamedStallsAttrSuffix;
    }

    /**
     * Overridable factory hooks that take the full metric name already built by the get*MetricName
     * methods.
     */
    protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
    }

    protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(
        String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
    }

    protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(formattedMetricName);
    }

    /**
     * Backend counterparts, used only by createDefaultBackendAccumulatorGroup.
     */
    protected IIntegerAggregatingDataAccumulator createDefaultBackendTimerDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetBackendIntegerAverageDataAccumulator(formattedMetricName);
    }

    protected ILongIntervalCounterDataAccumulator createDefaultBackendPerIntervalDataAccumulator(
        String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createDefaultBackendConcurrentInvocationDataAccumulator(
        String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetBackendIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
    }

    protected ILongIntervalCounterDataAccumulator createDefaultBackendErrorsDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    protected IIntegerFluctuatingCounterDataAccumulator createDefaultBackendStallsDataAccumulator(
        String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(formattedMetricName);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }

    /**
     * This tracer never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    /**
     * Exposes the value fixed in the constructor; both group builders and the finish path branch
     * on it.
     */
    public boolean shouldForceStandardBlameMetrics()
    {
        return fShouldForceStandardBlameMetrics;
    }

    /**
     * Filled in the constructor from the renamed metric names; nothing in this class reads it.
     */
    @SuppressWarnings("unused")
    private String cacheSuffix;

    /**
     * Set in the constructor after this initializer has run; it is consulted when a group is
     * created.
     */
    private boolean optimizeMemory = false;
}
