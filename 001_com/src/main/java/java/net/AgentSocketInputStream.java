/*
 * Links a socket input stream to the per-socket metrics cache and forwards read accounting and
 * blame-stack annotation to it. setCache looks the cache up by socket. If there is none yet, a
 * weak reference to the stream is queued under that socket in the shared kMap, and postFlight
 * later hands the cache to each queued stream whose socket is that same instance. The stream holds
 * its socket only weakly, and the queue holds streams only weakly. The counter methods swallow
 * every failure except ThreadDeath.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.io.SocketBackendTracer;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class AgentSocketInputStream {
    /**
     * Shared by all input streams; it is null when the agent or its map factory was unavailable,
     * and then streams without a cache are never queued.
     */
    private static IWeakIdentityMap kMap;
    private static final int kDefaultMaxSize = 256;
    /**
     * Capacity of each per-socket queue: 256, unless the managedSocketInput maxqueuesize property
     * gives another value.
     */
    private static final int kMaxQueueSize;
    private static final String kAnnotateTitle;
    
    static {
      kAnnotateTitle = "Socket Read";
      IWeakIdentityMap LRUHighConcurrencyMap = null;
      int valueForMaxQueue = kDefaultMaxSize;
      try {
        IAgent agent = AgentShim.getAgent();
        if(agent != null) {
          IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
          if(factory != null) {
            LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketInput");
          }
          valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketInput.maxqueuesize",kDefaultMaxSize);
          
        }
      }
      catch (Throwable t) {
        // Whatever was assigned before the failure is kept, so kMap is still set if the factory
        // returned a map before a later step threw.
        AgentShim.handleError("Exception in initializing ManagedSocketInputStreamHighPerformanceNew", t);
      }
      if(LRUHighConcurrencyMap != null) {
        kMap = LRUHighConcurrencyMap;
      }
      else {
        AgentShim.handleDebug("Exception in initializing ManagedSocketInputStreamHighPerformanceNew. No map for handling matching of stream with sockets.", new Exception());
        kMap = null;
      }
      kMaxQueueSize = valueForMaxQueue;
    }
    private WeakReference<Socket> fWilySocket;
    /**
     * Volatile because postFlight may assign it from another thread after setCache left it null.
     */
    private volatile SocketFormatMetricsCache fCache;

    public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {
      if(kMap != null) {
        // Entries whose stream has been collected are skipped, not removed.
        QueueWrapper list = (QueueWrapper)kMap.getWeak(socket);
        if(list!= null) {
          for(Iterator<WeakReference<AgentSocketInputStream>> i = list.iterator(); i.hasNext();) {
            WeakReference<AgentSocketInputStream> wr = i.next();
            AgentSocketInputStream element = wr.get();
            if(element != null) {
              Socket s = element.getWilySocket();
              // Compares by identity against the stream's own socket and fills only a stream that
              // has no cache yet, so the first cache delivered wins and the entry leaves the
              // queue.
              if(s != null && s ==  socket && element.fCache == null) {
                element.fCache = cache;
                list.removeCurrentInIterator(i);
              }
            }
          }
        }
      }
    }
    
    protected void setCache(Socket socket) {
      // Must run before getWilySocket, which dereferences this field.
      fWilySocket = new WeakReference<Socket>(socket);
      ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
      fCache = map.getWeak(socket);
      // No cache exists yet for this socket, so this stream is queued for postFlight to fill in
      // later.
      if(fCache == null && kMap != null ) {
        QueueWrapper listInMap = (QueueWrapper)kMap.getWeak(socket);
        if(listInMap == null) {
          listInMap = new QueueWrapper(kMaxQueueSize);
        }
        listInMap.offer(new WeakReference<AgentSocketInputStream>(this));
        // If a queue is already stored for the socket, that stored queue also receives a
        // reference; otherwise the freshly built queue is registered under the socket.
        if(kMap.containsWeakKey(socket)) {
          QueueWrapper existingList = (QueueWrapper)kMap.getWeak(socket);
          existingList.offer(new WeakReference<AgentSocketInputStream>(this));
        }
        else {
          kMap.putWeak(socket, listInMap);
        }
      }
    }
    
    AgentSocketInputStream() {}

    public final Socket getWilySocket() {
        return fWilySocket.get();
    }

    public boolean addToConcurrentReaders(String methodName) {
        // Becomes true only when the increment succeeds; the caller passes this flag back to
        // removeFromConcurrentReaders, so only readers that were counted are uncounted. A null
        // fCache lands in the catch and yields false.
        boolean addedToConcurrentReaders = false;
        try {
            fCache.addToConcurrentReaders();
            addedToConcurrentReaders = true;
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so thread stops still take effect; every other failure,
            // including one raised while reporting, is swallowed.
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception in preparing " + methodName + " from High Performance socket input stream", t);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable e) {
            }
        }
        return addedToConcurrentReaders;
    }

    public SocketFormatMetricsCache getCache() {
        return fCache;
    }

    public void addToInputBandwidth(int numberOfBytesRead) {
        try {
            fCache.addToInputBandwidth(numberOfBytesRead);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
        }
    }

    public void removeFromConcurrentReaders(boolean addedToConcurrentReaders, String MethodName) {
        try {
            if (addedToConcurrentReaders) {
                fCache.removeFromConcurrentReaders();
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception in " + MethodName + " from High Performance socket input stream", t);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable e) {
            }
        }
    }

    public final void annotateBlameStack(SocketInputStream socketIStream) {
        // Nothing is annotated unless the virtual stack yields an element for this stream that
        // carries a transaction cursor.
        IStackElement currentData = VirtualStack.peekIfNew(socketIStream);
        if (currentData == null) {
            return;
        }
        ITransactionElement currentCursor = currentData.getCursor();
        if (currentCursor != null) {
            IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
            if (defaultBackendBlameStackAnnotator != null) {
                // fCache is not checked here; callers reach this only after getCache returned
                // non-null.
                String formattedMetricName = fCache.getFormattedMetrics(9);
                defaultBackendBlameStackAnnotator.annotateBlameStack(formattedMetricName, fCache.getLocalAddress(), fCache.getHostName(), fCache.getHostAddress(), fCache.getPort(), currentCursor, currentData, true);
            }
        }
    }

    public final void annotateBlameStack() {
        String formattedMetricName = fCache.getFormattedMetrics(9);
        SocketBackendTracer.annotateBlameStack(formattedMetricName, kAnnotateTitle, fCache);
    }

    public final boolean suggestStackTraceRecording() {
        return AutomaticBoundaryDetectionAdmin.getInstance().getStrackTraceRecorder().record();
    }
}
