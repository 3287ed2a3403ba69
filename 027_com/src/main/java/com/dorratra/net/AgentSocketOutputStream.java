/*
 * Does for socket writes what the input-side helper does for reads: each instance binds to its
 * socket's SocketFormatMetricsCache. The binding happens at once in setCache, or later through
 * postFlight while the instance waits in a per-socket queue held in the static kMap. The methods
 * work in pairs: addToConcurrentWriters returns a boolean for removeFromConcurrentWriters, and
 * addToAppMap returns an int for removeFromAppMap, with addToOutputBandwidth reporting bytes in
 * between. Those five methods catch Throwable and either report it through AgentShim or drop it,
 * always rethrowing ThreadDeath so instrumentation failures do not reach the writing code.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.io.SocketBackendTracer;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketOutputStream;
import java.util.Iterator;

public final class AgentSocketOutputStream
{
    /**
     * Shared by every instance: a weak identity map from a socket to a QueueWrapper of weak
     * references to instances still waiting for a cache. It is null when the agent or its map
     * factory is unavailable, and then queuing is skipped.
     */
    private static IWeakIdentityMap kMap;

    private static final int kDefaultMaxSize = 256;

    /**
     * Capacity of each per-socket queue, taken from
     * concurrentMapPolicy.managedSocketOutput.maxqueuesize, or 256 when the agent is missing or
     * the lookup fails.
     */
    private static final int kMaxQueueSize;

    private static final String kAnnotateTitle = "Socket Write";

    /**
     * Held weakly so this helper does not keep the socket reachable; getWilySocket returns null
     * after the socket is collected.
     */
    private WeakReference<Socket> fWilySocket;

    /**
     * Volatile because postFlight may assign it from another thread while a write is checking it.
     */
    private volatile SocketFormatMetricsCache fCache;

    /**
     * Runs once per class load; every step is guarded so a broken agent leaves kMap null and the
     * queue size at 256 rather than failing class initialization.
     */
    static
    {
        try
        {
            // The helper is initialized before getAgent is asked for the agent below.
            ManagedSocketMapHelper.initializeIfNeccessary();
        }
        catch (Throwable t)
        {
            AgentShim.handleError("Exception in initializing ManagedSocketMapHelper",t);
        }
        IWeakIdentityMap LRUHighConcurrencyMap = null;
        int valueForMaxQueue = kDefaultMaxSize;

        try
        {
            IAgent agent = ManagedSocketMapHelper.getAgent();
            if (agent != null)
            {
                IConcurrentMapFactory factory = agent
                        .IAgent_getConcurrentMapFactory();

                if (factory != null)
                {
                    LRUHighConcurrencyMap = factory
                            .getConcurrentCappedWeakIdentityMap("managedSocketOutput");
                }

                valueForMaxQueue = agent
                        .IAgent_getIndexedProperties()
                        .getIntProperty(
                                "concurrentMapPolicy.managedSocketOutput.maxqueuesize",
                                kDefaultMaxSize);
            }
        }
        catch (Throwable t)
        {
            AgentShim.handleError("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew",
                                  t);
        }

        if (LRUHighConcurrencyMap != null)
        {
            kMap = LRUHighConcurrencyMap;
        }
        else
        {
            // The new Exception only supplies a stack trace for the debug log.
            AgentShim.handleDebug("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew. No map for handling matching of stream with sockets.",
                                  new Exception());
            kMap = null;
        }

        kMaxQueueSize = valueForMaxQueue;
    }

    /**
     * Walks the socket's queue and gives the cache to each reachable instance whose weak socket is
     * this same object and whose fCache is still null, removing that entry through the iterator.
     * Collected entries are left in place. It returns at once when kMap is null or the socket has
     * no queue.
     */
    public static void postFlight(Socket socket,
            SocketFormatMetricsCache cache)
    {
        if (kMap != null)
        {
            QueueWrapper list = (QueueWrapper) kMap.getWeak(socket);

            if (list != null)
            {
                Iterator<WeakReference<AgentSocketOutputStream>> i = list.iterator();

                while (i.hasNext())
                {
                    WeakReference<AgentSocketOutputStream> wr = i.next();

                    AgentSocketOutputStream element = wr.get();

                    if (element != null)
                    {
                        Socket s = element.getWilySocket();

                        // Identity comparison matches how kMap keys sockets; the null test keeps
                        // an already assigned cache unchanged.
                        if ((s != null) && (s == socket) && (element.fCache == null))
                        {
                            element.fCache = cache;

                            list.removeCurrentInIterator(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until setCache or postFlight has found a cache; wrappers test this before doing any
     * metric work.
     */
    protected SocketFormatMetricsCache getCache()
    {
        return fCache;
    }

    /**
     * Must be called before the other instance methods, because getWilySocket dereferences
     * fWilySocket and the metric methods dereference fCache.
     */
    public void setCache(Socket socket)
    {
        fWilySocket = new WeakReference<Socket>(socket);

        ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
        fCache = map.getWeak(socket);

        // No cache for this socket yet: queue this stream so postFlight can hand it the cache later
        if (fCache == null && kMap != null)
        {
            QueueWrapper listInMap = (QueueWrapper) kMap.getWeak(socket);

            // A fresh queue is made only when the socket has none; putWeak below stores it.
            if (listInMap == null)
            {
                listInMap = new QueueWrapper(kMaxQueueSize);
            }

            listInMap.offer(new WeakReference<AgentSocketOutputStream>(this));

            // When a queue is already stored for the socket, the reference goes to that stored
            // queue; otherwise the queue built above is put into the map.
            if (kMap.containsWeakKey(socket))
            {
                QueueWrapper existingList = (QueueWrapper) kMap.getWeak(socket);

                existingList.offer(new WeakReference<AgentSocketOutputStream>(
                        this));
            }
            else
            {
                kMap.putWeak(socket, listInMap);
            }
        }
    }

    /**
     * Returns true only when the cache counted the writer; pass the result to
     * removeFromConcurrentWriters so the count is lowered only if it was raised. A null fCache
     * falls into the Throwable branch and gives false.
     */
    public final boolean addToConcurrentWriters(String methodName)
            throws IOException
    {
        boolean addedConcurrentWriter = false;

        try
        {
            fCache.addToConcurrentWriters();

            addedConcurrentWriter = true;
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            // Reporting is wrapped too, so a failing error handler cannot raise anything but
            // ThreadDeath into the write.
            try
            {
                AgentShim.handleError("Exception preparing " + methodName + " in High Performance Output Stream ",t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable e)
            {
                // do nothing in case of an exception
            }
        }

        return addedConcurrentWriter;
    }

    /**
     * Failures here, including a null cache, are dropped without logging.
     */
    public void addToOutputBandwidth(int byteWritten)
    {
        try
        {
            fCache.addToOutputBandwidth(byteWritten);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        {
            // nothing to log or do in case of exception
        }
    }

    /**
     * With a false flag no decrement happens, keeping the writer count balanced after a failed
     * addToConcurrentWriters.
     */
    public void removeFromConcurrentWriters(boolean addedConcurrentWriter,String methodName)
    {
        try
        {
            if (addedConcurrentWriter)
            {
                fCache.removeFromConcurrentWriters();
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
                AgentShim.handleError("Exception ending " + methodName+ " in High Performance Output Stream ",t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable e)
            {
                // do nothing in case of an exception
            }
        }
    }

    /**
     * Returns 0 when the format-10 metric name is null or when anything throws, otherwise the
     * value from ManagedSocketMapHelper. That value is meant to be handed back to
     * removeFromAppMap.
     */
    public final int addToAppMap(String methodName)
    {
        int result = 0;

        try
        {
            String component = fCache
                    .getFormattedMetrics(10);

            if (component != null)
            {
                result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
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
                AgentShim.handleError("Exception preparing " + methodName+ " in High Performance Output Stream ",t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable e)
            {
                // do nothing in case of an exception
            }
        }
        return result;
    }

    /**
     * Only client connections are removed, using the int from addToAppMap and the same format-10
     * metric name; a null name skips the removal.
     */
    public final void removeFromAppMap(int addedAppMapInfo, String methodName)
    {
        try
        {
            if (fCache.isClientConnection())
            {
                String component = fCache
                        .getFormattedMetrics(10);

                if (component != null)
                {
                    ManagedSocketMapHelper
                            .removeFromAppMapIfEnabled(addedAppMapInfo,
                                                       component);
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
                AgentShim.handleError("Exception ending " + methodName+ " in High Performance Output Stream ",t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable e)
            {
                // do nothing in case of an exception
            }
        }
    }

    /**
     * Returns null once the socket referenced weakly in setCache has been collected.
     */
    public final Socket getWilySocket()
    {
        return fWilySocket.get();
    }

    /**
     * Hands the format-9 metric name, the "Socket Write" title and the cache to
     * SocketBackendTracer.
     */
    public final void annotateBlameStack()
    {
        String formattedMetricName = fCache
                .getFormattedMetrics(9);
        SocketBackendTracer.annotateBlameStack(formattedMetricName,kAnnotateTitle, fCache);
    }

    /**
     * Annotates only when VirtualStack.peekIfNew returns an element for this stream with a cursor,
     * and the default backend annotator is registered. It forwards the format-9 metric name and
     * the local address, host name, host address and port held by the cache.
     */
    public final void annotateBlameStack(SocketOutputStream socketOutputStream)
    {

        IStackElement currentData = VirtualStack.peekIfNew(socketOutputStream);
        if (currentData == null)
        {
            return;
        }

        ITransactionElement currentCursor = currentData.getCursor();
        if (currentCursor != null)
        {
            IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);

            if (defaultBackendBlameStackAnnotator != null)
            {
                String formattedMetricName = fCache
                        .getFormattedMetrics(9);

                defaultBackendBlameStackAnnotator
                        .annotateBlameStack(formattedMetricName,fCache.getLocalAddress(),fCache.getHostName(), fCache.getHostAddress(),
                                            fCache.getPort(), currentCursor,
                                            currentData, true);
            }
        }
    }

    /**
     * Returns the result of the stack trace recorder's record().
     */
    public final boolean suggestStackTraceRecording()
    {
        return AutomaticBoundaryDetectionAdmin.getInstance()
                .getStrackTraceRecorder().record();
    }
}
