/*
 * Tracks socket activity per remote endpoint and turns it into agent metrics. Static factories
 * hand out one shared monitor per host and port for clients, or per port for servers, from a cache
 * guarded by a single lock. Instrumented socket code calls the event methods around opens, closes,
 * reads and writes. A start event raises a concurrency counter under the monitor's own lock and
 * may annotate the blame stack; the matching stop lowers it, and a normal stop with a positive
 * byte count feeds the bandwidth metrics. A heartbeat poller, registered during class
 * initialization, periodically copies the cache and publishes each monitor's concurrency counters.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements LazyMetricNameProvider so the blame stack annotator can ask for the metric name later
 * through getMetricName, which gives back the backend resource string.
 */
public class SocketMonitor implements LazyMetricNameProvider
{

    /**
     * Returned by every start event and passed as the flag by the stop overloads that take no flag
     * argument.
     */
    private static final int kDefaultFlagForAppMap = 0;

    /**
     * Name under which the poller is registered with the common heartbeat.
     */
    private static final String kPollerBehaviorName = "SocketMonitor";

    /**
     * Shared lock for sMonitorCache; both factory methods and the poller synchronize on it before
     * touching the map.
     */
    private static final SocketMonitorLock sLock = new SocketMonitorLock();

    /**
     * Passed to toArray so the snapshot array has the SocketMonitor[] runtime type, which the cast
     * in the poller depends on.
     */
    private static final SocketMonitor[] kEmptySocketMonitorArray = new SocketMonitor[0];

    /**
     * Resolved once during class initialization and null when the agent is unavailable; every use
     * in this class checks for null first.
     */
    private static final IAgent sAgent = findAgent();

    /**
     * Static initializers run in textual order, so sAgent is already set when this line and the
     * later agent-dependent fields are evaluated.
     */
    private static final ComponentTracer sComponentTracer = (sAgent == null) ? null : sAgent.IAgent_getComponentTracer();
    /**
     * Selects which annotation path annotateBlameStack takes: direct component-tracer parameters
     * when true, or the blame stack annotator when false.
     */
    private static boolean runsOnOldConfig = sComponentTracer == null ? false : sComponentTracer.isAgentOldMode();

    /**
     * Raw HashMap keyed by SocketMonitorKey, holding client monitors and ServerSocketMonitor
     * instances side by side; HashMap is not thread-safe, so every access here holds sLock.
     */
    private static final Map sMonitorCache = new HashMap();

    /**
     * Read once; when false no bandwidth accumulators are created and stop events skip byte
     * counting.
     */
    private static final boolean sReportRateMetrics = calculateReportRateMetrics(sAgent);
    /**
     * Read with true as the fallback argument; when false, neither annotation path in
     * annotateBlameStack does anything.
     */
    private static boolean shouldAnnotateTT = sAgent == null ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty(
        "introscope.agent.sockets.reportInTT", true);
    /**
     * May be null; the new-mode annotation path checks it before delegating.
     */
    private static final IBlameStackAnnotator sDefaultBackendBlameStackAnnotator =
        BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);

    /**
     * Runs after every static field above it, so the poller registered here sees an initialized
     * cache, lock and agent.
     */
    static
    {
        initializePoller(sAgent);
    }

    private final String fResourceName;

    private final String fBackendResource;

    /**
     * Not final because it is set only when shouldAddToMap returns true, which a subclass override
     * can change.
     */
    private String fResourceMapFormat;

    /**
     * This and the other accumulators stay null when no factory is available; the two rate
     * accumulators are also null when rate reporting is off.
     */
    private final IIntegerFluctuatingCounterDataAccumulator fConcurrentWriters;

    private final IIntegerFluctuatingCounterDataAccumulator fConcurrentReaders;

    private final ILongIntervalCounterDataAccumulator fOpensPerInterval;

    private final ILongIntervalCounterDataAccumulator fClosesPerInterval;

    private final IIntegerRateDataAccumulator fInputRate;

    private final IIntegerRateDataAccumulator fOutputRate;

    /**
     * Raised and lowered only while holding this monitor's lock, but read by the poller without
     * it, so a published value is a point-in-time reading.
     */
    private int fConcurrentReadersCounter = 0;

    private int fConcurrentWritersCounter = 0;

    private final String fHost;

    private final InetAddress fAddress;

    private final InetAddress fLocalAddress;

    private final int fPort;

    private static final String kResourceHostPrefixForMap = "System ";

    private static final String kResourcePortPrefixForMap = " on port ";

    /**
     * Returns null instead of failing when the agent is unavailable. The error report is best
     * effort: ThreadDeath is rethrown and anything else is swallowed, so a reporting failure
     * cannot make class initialization fail.
     */
    private static final IAgent findAgent()
    {
        try
        {
            return AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
            try
            {
                AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
            }
            return null;
        }
    }

    /**
     * Gives false when there is no agent or no properties; when an agent exists, the chosen value
     * is logged at debug level.
     */
    private static final boolean calculateReportRateMetrics(IAgent agent)
    {
        boolean result = false;

        if (agent != null)
        {
            IndexedProperties properties = agent.IAgent_getIndexedProperties();
            if (properties != null)
            {
                result =
                    properties.safeGetBooleanProperty("introscope.agent.sockets.reportRateMetrics", agent.IAgent_getModuleFeedback(), agent
                        .IAgent_getStringLocalizer());
            }
            agent.IAgent_getModuleFeedback().debug("Report rate metrics configured to "+result);
        }

        return result;
    }

    /**
     * Registers one poller with the heartbeat at a 7500 ms interval; without an agent, no polling
     * happens.
     */
    private static final void initializePoller(IAgent agent)
    {
        if (agent != null)
        {
            agent.IAgent_getCommonHeartbeat().addBehavior(new ConcurrentMetricPoller(), kPollerBehaviorName, true, 7500L /*
                                                                                                                           * 7.5
                                                                                                                           * seconds
                                                                                                                           */, false);
        }
    }

    private static final SocketMonitorLock getSocketMonitorLock()
    {
        return sLock;
    }

    /**
     * Synchronized on this so it pairs with the synchronized (this) increments in the start
     * events.
     */
    private final synchronized void decrementConcurrentReadersCounter()
    {
        fConcurrentReadersCounter--;
    }

    private final synchronized void decrementConcurrentWritersCounter()
    {
        fConcurrentWritersCounter--;
    }

    /**
     * A null or empty host becomes "Unknown Host" before keying, so the key's non-null assertion
     * holds and all unnamed endpoints on a port share one monitor. The lookup and insert happen
     * under one lock, so two racing threads get the same instance. Only host and port form the
     * key: calls with ("", a1, 80) and then (null, a2, 80) both return the monitor built with a1.
     */
    static final SocketMonitor getClientSocketMonitor(String host, InetAddress addr, int port)
    {
        if (host == null || host.equals(""))
        {
            host = "Unknown Host";
        }
        SocketMonitorKey key = new SocketMonitorKey(host, port);
        SocketMonitor monitor = null;
        synchronized (SocketMonitor.getSocketMonitorLock())
        {
            monitor = (SocketMonitor)sMonitorCache.get(key);
            if (monitor == null)
            {
                monitor = new SocketMonitor(host, addr, port);
                sMonitorCache.put(key, monitor);
            }
        }
        return monitor;
    }

    /**
     * Keyed by port alone; the key's null host keeps it apart from a client key with the same
     * port. Only ServerSocketMonitor instances are stored under such keys, so the cast holds.
     */
    static final ServerSocketMonitor getServerSocketMonitor(int port)
    {
        SocketMonitorKey key = new SocketMonitorKey(port);
        ServerSocketMonitor monitor = null;
        synchronized (SocketMonitor.getSocketMonitorLock())
        {
            monitor = (ServerSocketMonitor)sMonitorCache.get(key);
            if (monitor == null)
            {
                monitor = new ServerSocketMonitor(port);
                sMonitorCache.put(key, monitor);
            }
        }
        return monitor;
    }

    public SocketMonitor(String host, int port)
    {
        this(host, null, port);
    }

    public SocketMonitor(String host, InetAddress addr, int port)
    {
        this(host, addr, null, port);
    }

    /**
     * The resource name must be computed before the accumulators, because each create method
     * builds its metric name from getResourceName().
     */
    public SocketMonitor(String host, InetAddress addr, InetAddress local, int port)
    {
        super();

        fHost = host;
        fPort = port;
        fAddress = addr;
        fLocalAddress = local;

        fResourceName = calculateResourceName(host, port);
        fBackendResource = calculateBackendResource(host, port);

        DataAccumulatorFactory factory = getDataAccumulatorFactory();

        fConcurrentReaders = createConcurrentReadersAccumulator(factory);
        fConcurrentWriters = createConcurrentWritersAccumulator(factory);
        fOpensPerInterval = createOpensPerIntervalAccumulator(factory);
        fClosesPerInterval = createClosesPerIntervalAccumulator(factory);
        fInputRate = createInputRateAccumulator(factory);
        fOutputRate = createOutputRateAccumulator(factory);

        if (shouldAddToMap())
        {
            fResourceMapFormat = calculateResourceMapFormat(host, port);
        }
    }

    protected final DataAccumulatorFactory getDataAccumulatorFactory()
    {
        return (sAgent == null) ? null : sAgent.IAgent_getDataAccumulatorFactory();
    }

    protected final String getResourceName()
    {
        return fResourceName;
    }

    protected String getBackendResource()
    {
        return fBackendResource;
    }

    protected String getResourceMapFormat()
    {
        return fResourceMapFormat;
    }

    /**
     * Example: ("db1", 5432) gives "System db1 on port 5432"; a null or empty host gives "System
     * localhost on port 5432".
     */
    protected String calculateResourceMapFormat(String host, int port)
    {
        String hostName = host;
        if (host == null || host.equals(""))
        {
            hostName = "localhost";
        }
        return new StringBuffer().append(kResourceHostPrefixForMap).append(hostName).append(kResourcePortPrefixForMap)
            .append(port).toString();
    }

    /**
     * A null host throws NullPointerException at indexOf; the client factory replaces null with
     * "Unknown Host" first. Example: ("0:0:0:0:0:0:0:1", 8080) gives
     * "Sockets|Client|0-0-0-0-0-0-0-1|Port 8080".
     */
    protected String calculateResourceName(String host, int port)
    {
        // check for ip addresses that contain : e.g. 0:0:0:0:0:0:0:1
        // replace it with '-' since it might also include %
        int index = host.indexOf((int)':');
        if (index != -1)
        {
            host = host.replace(':', '-');
        }

        return new StringBuffer().append("Sockets|Client|").append(host).append("|").append(
            "Port").append(" ").append(port).toString();
    }

    /**
     * Example: ("db1", 5432) gives "Backends|System db1 on port 5432"; a null or empty host
     * becomes localhost, and IPv6 colons become dashes as in the resource name.
     */
    protected String calculateBackendResource(String host, int port)
    {
        String hostName = host;
        if (host == null || host.equals(""))
        {
            hostName = "localhost";
        }
        else
        //check for ip addresses that contain : e.g. 0:0:0:0:0:0:0:1
        {
            int index = hostName.indexOf((int)':');
            if (index != -1)
            {
                hostName = hostName.replace(':', '-');
            }
        }
        
        return new StringBuffer().append("Backends|").append(kResourceHostPrefixForMap).append(hostName).append(
            kResourcePortPrefixForMap).append(port).toString();
    }

    /**
     * The metric name is the resource name plus a suffix, e.g. "Sockets|Client|db1|Port
     * 5432:Concurrent Readers". A null return is handled by shouldMeter everywhere the accumulator
     * is used.
     */
    private final IIntegerFluctuatingCounterDataAccumulator createConcurrentReadersAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null)
        {
            return factory.safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuffer().append(getResourceName()).append(":")
                .append("Concurrent Readers").toString());
        }
        else
        {
            return null;
        }
    }

    private final IIntegerFluctuatingCounterDataAccumulator createConcurrentWritersAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null)
        {
            return factory.safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuffer().append(getResourceName()).append(":")
                .append("Concurrent Writers").toString());
        }
        else
        {
            return null;
        }
    }

    private final ILongIntervalCounterDataAccumulator createOpensPerIntervalAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null)
        {
            return factory.safeGetLongIntervalCounterDataAccumulator(new StringBuffer().append(getResourceName()).append(":").append(
                "Opens Per Interval").toString());
        }
        else
        {
            return null;
        }
    }

    private final ILongIntervalCounterDataAccumulator createClosesPerIntervalAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null)
        {
            return factory.safeGetLongIntervalCounterDataAccumulator(new StringBuffer().append(getResourceName()).append(":").append(
                "Closes Per Interval").toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Created only when rate reporting is on, so the input bandwidth metric is absent otherwise.
     */
    private final IIntegerRateDataAccumulator createInputRateAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null && sReportRateMetrics)
        {
            return factory.safeGetIntegerRateDataAccumulator(new StringBuffer().append(getResourceName()).append(":").append(
                "Input Bandwidth (Bytes Per Second)").toString());
        }
        else
        {
            return null;
        }
    }

    private final IIntegerRateDataAccumulator createOutputRateAccumulator(DataAccumulatorFactory factory)
    {
        if (factory != null && sReportRateMetrics)
        {
            return factory.safeGetIntegerRateDataAccumulator(new StringBuffer().append(getResourceName()).append(":").append(
                "Output Bandwidth (Bytes Per Second)").toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Counts one incident in the current interval per call, unless the accumulator is missing or
     * shut off.
     */
    public final void eventOpen()
    {
        if (shouldMeter(fOpensPerInterval))
        {
            fOpensPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    public final void eventClose()
    {
        if (shouldMeter(fClosesPerInterval))
        {
            fClosesPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * Annotates before counting the reader. Each start must be matched by exactly one stop, normal
     * or exception, or the concurrent reader count drifts.
     */
    public final int eventStartRead(InvocationData data, boolean boundary)
    {
        int result = kDefaultFlagForAppMap;
        annotateBlameStack("Socket read", data, boundary);
        synchronized (this)
        {
           fConcurrentReadersCounter++;
        }
        
        return result;
    }

    /**
     * Convenience form with no invocation data and boundary set to true.
     */
    public final int eventStartRead()
    {
       return eventStartRead(null, true);
    }
    
    /**
     * In old mode, it annotates only when the current thread's most recent blame frame has not
     * already touched a backend: it records the resource name as an extra parameter under the
     * component label and sets the default backend. In new mode, it hands the work to the blame
     * stack annotator. Both paths need shouldAnnotateTT.
     */
    private void annotateBlameStack(String component,InvocationData data, boolean boundary) {
        if(runsOnOldConfig) {
           if (shouldAnnotateTT && !DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame())
           {
               sComponentTracer.addExtraParameter(component, getResourceName());
               String backendResource = getBackendResource();
               // getBackendResource can be overridden and may return null, in which case no
               // default backend is set.
               if (backendResource != null)
               {
                   DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(getBackendResource(), fHost, fPort);
               }
           }
       } else if(shouldAnnotateTT) {
           if (sDefaultBackendBlameStackAnnotator != null)
           {
               delegateAnnotateBlameStack(this, this, data, boundary);
           }
       }     
    }
    
    /**
     * Turns the remote and local addresses into textual IP form, passing null when an address is
     * unknown, and passes this monitor as the lazy metric-name provider.
     */
    protected void delegateAnnotateBlameStack(Object key, LazyMetricNameProvider lazyMetricNameProvider, InvocationData data, boolean boundary) {
        String address = (fAddress == null) ? null : fAddress.getHostAddress();
        String localAddress = (fLocalAddress == null) ? null : fLocalAddress.getHostAddress();
        sDefaultBackendBlameStackAnnotator.annotateBlameStack(this, localAddress, fHost, address, fPort, this, data, boundary);
    }

    public final int eventStartWrite(InvocationData data, boolean boundary)
    {
        int result = kDefaultFlagForAppMap;

        annotateBlameStack("Socket write", data, boundary);

        synchronized (this)
        {
            fConcurrentWritersCounter++;
        }
                
        return result;
    }
    
    public final int eventStartWrite()
    {
       return eventStartWrite(null, true);
    }

    /**
     * The exception stops only release the concurrency count; no bytes are counted for a failed
     * read or write.
     */
    public final void eventStopReadWithException(boolean boundary)
    {
        eventStopReadWithException(kDefaultFlagForAppMap, boundary);
    }

    public final void eventStopReadWithException(int flag)
    {
        eventStopReadWithException(flag, true);
    }

    public final void eventStopReadWithException(int flag ,boolean boundary)
    {
        decrementConcurrentReadersCounter();
    }

    public final void eventStopWriteWithException(boolean boundary)
    {
        eventStopWriteWithException(kDefaultFlagForAppMap, boundary);
    }

    public final void eventStopWriteWithException(int flag)
    {
        eventStopWriteWithException(flag, true);
    }

    public final void eventStopWriteWithException(int flag, boolean boundary)
    {
        decrementConcurrentWritersCounter();
    }

    public final void eventStopRead(int byteCount, boolean boundary)
    {
        eventStopRead(kDefaultFlagForAppMap, byteCount, boundary);
    }

    public final void eventStopRead(int flag, int byteCount)
    {        
        eventStopRead(flag, byteCount, true);
    }

    /**
     * The reader is released first, whatever the byte count. Bytes are recorded only when the
     * count is positive, rate reporting is on and the accumulator is live. The bytes are tagged
     * with the current blame stack snapshot, or an empty snapshot without a tracer; a 512-byte
     * read adds 512 incidents to the input rate.
     */
    public final void eventStopRead(int flag, int byteCount, boolean boundary)  
    {
        decrementConcurrentReadersCounter();
        if (byteCount > 0 && sReportRateMetrics && shouldMeter(fInputRate))
        {
            BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
            
            if (sComponentTracer != null)
            {
                blameStackSnapShot = sComponentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
            
            fInputRate.IIntegerRateDataAccumulator_addBatchIncidents(byteCount, blameStackSnapShot);
        }
    }

    public final void eventStopWrite(int byteCount, boolean boundary)
    {
        eventStopWrite(kDefaultFlagForAppMap, byteCount, boundary);
    }

    public final void eventStopWrite(int flag, int byteCount)
    {
        eventStopWrite(flag, byteCount, true);
    }

    /**
     * Mirrors the read path: the writer is released first, then positive byte counts go to the
     * output rate with the current blame snapshot.
     */
    public final void eventStopWrite(int flag, int byteCount, boolean boundary)
    {
        decrementConcurrentWritersCounter();
        if (byteCount > 0 && sReportRateMetrics && shouldMeter(fOutputRate))
        {
            BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
            if (sComponentTracer != null)
            {
                blameStackSnapShot = sComponentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }

            fOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(byteCount, blameStackSnapShot);
        }
    }

    /**
     * Called from the poller; it copies the raw counters into the fluctuating accumulators without
     * any arithmetic.
     */
    private final void pollConcurrentMetrics()
    {
        if (shouldMeter(fConcurrentReaders))
        {
            // Don't need to do math here, just read the fluctuating counter...
            fConcurrentReaders.IIntegerCounterDataAccumulator_setValue(fConcurrentReadersCounter);
        }
        if (shouldMeter(fConcurrentWriters))
        {
            // Don't need to do math here, just read the fluctuating counter...
            fConcurrentWriters.IIntegerCounterDataAccumulator_setValue(fConcurrentWritersCounter);
        }
    }

    /**
     * False for a null accumulator or one that reports itself shut off; every metric update goes
     * through this check.
     */
    protected final boolean shouldMeter(IDataAccumulator accumulator)
    {
        boolean result = false;
        if (accumulator != null)
        {
            result = !accumulator.IDataAccumulator_isShutOff();
        }
        return result;
    }

    /**
     * Default for this class; when an override returns false, the constructor leaves the resource
     * map format null.
     */
    protected boolean shouldAddToMap()
    {
        return true;
    }

    /**
     * Ignores the stack element and gives the backend resource, so every frame from this monitor
     * gets the same metric name.
     */
    public String getMetricName(IStackElement data)
    {
        return getBackendResource();
    }

    /**
     * In this class calculateBackendResource never returns null, so only an override of
     * getBackendResource can make this false.
     */
    protected boolean isMonitoringClientSocket()
    {
        return (getBackendResource() != null);
    }

    /**
     * Defers to the agent's boundary detection trace recorder; false when there is no agent or no
     * recorder.
     */
    public final boolean suggestStackTraceRecording()
    {
        if (sAgent != null && sAgent.getBoundaryDetectionTraceRecorder() != null)
        {
            return sAgent.getBoundaryDetectionTraceRecorder().record();
        }
        else
        {
            return false;
        }
    }

    /**
     * The values are copied under the lock, then each monitor is polled outside it, so new
     * monitors can be added while polling runs. Null entries are logged and skipped. Any Throwable
     * except ThreadDeath is reported and swallowed, so no exception escapes to the heartbeat.
     */
    private static final class ConcurrentMetricPoller implements ITimestampedRunnable
    {
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            SocketMonitor[] monitorSnapshot = null;            
            try
            {
                // Clone the collection, it can fluctuate as the thread executes...
                synchronized (SocketMonitor.getSocketMonitorLock())
                {                  
                    Collection coll = sMonitorCache.values();
                    if (coll == null)
                    {
                        if (sAgent != null)
                        {
                            sAgent.IAgent_getModuleFeedback().debug("Unable to snapshot SocketMonitor list (values == null)");
                        }
                        return;
                    }
                    monitorSnapshot = (SocketMonitor[])coll.toArray(kEmptySocketMonitorArray);                 
                }

                for (int i = 0; i < monitorSnapshot.length; ++i)
                {
                    SocketMonitor m = monitorSnapshot[i];
                    if (m == null)
                    {
                        if (sAgent != null)
                        {
                            sAgent.IAgent_getModuleFeedback().debug("Unexpected null value in SocketMonitor list");
                        }
                    }
                    else
                    {
                        m.pollConcurrentMetrics();
                    }
                }              
            }
            catch (ThreadDeath td)
            {
                throw td;
            }            
            catch (Throwable t)
            {
                try
                {
                    if (sAgent != null)
                    {
                        sAgent.IAgent_safeReportError("A problem occurred while reporting concurrent socket metrics", t);
                    }
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable tt)
                {
                }
            }                     
        }
    }

    /**
     * Cache key for monitors. A client key has a host, and a server key has a null host that adds
     * 0 to the hash. A client ("db1", 80) and a server on port 80 can fall into the same bucket
     * but never compare equal.
     */
    public static final class SocketMonitorKey
    {
        private final String fHost;

        private final int fPort;

        private SocketMonitorKey(String host, int port)
        {
            super();
            // Requires a non-null host; getClientSocketMonitor substitutes a placeholder before
            // building the key.
            Assertion.wilyAssert(host != null);
            fHost = host;
            fPort = port;
        }

        private SocketMonitorKey(int port)
        {
            super();
            fHost = null;
            fPort = port;
        }

        public int hashCode()
        {
            return ((fHost == null ? 0 : fHost.hashCode()) + fPort);
        }

        public boolean equals(Object o)
        {
            // An argument that is not a key trips the assertion; if execution continues, a
            // non-null object of another type fails the cast, and the catch makes the result
            // false.
            if (!(o instanceof SocketMonitorKey))
            {
                Assertion.wilyAssert(false);
            }
            try
            {
                SocketMonitorKey key = (SocketMonitorKey)o;
                if (fHost == null)
                {
                    // We're a server key...
                    return (fPort == key.fPort && key.fHost == null);
                }
                else
                {
                    return (fPort == key.fPort && fHost.equals(key.fHost));
                }
            }
            catch (ClassCastException cce)
            {
            }
            return false;
        }
    }

    /**
     * A private, otherwise empty lock class, so only code with access to it can synchronize on the
     * same object as the cache users.
     */
    private static final class SocketMonitorLock
    {
        // Intentionally blank...
    }
}
