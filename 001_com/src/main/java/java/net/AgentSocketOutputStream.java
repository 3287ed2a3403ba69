/*
 * Links a socket output stream to the per-socket metrics cache and forwards write accounting and
 * blame-stack annotation to it. setCache fetches the cache for the socket, or queues a weak
 * reference to this stream under the socket in kMap when no cache exists yet. postFlight then
 * delivers the cache to each queued stream bound to that socket instance. Counter updates catch
 * every Throwable except ThreadDeath, so metric failures stay out of the write path.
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class AgentSocketOutputStream {
  /**
   * Shared per-socket queues of waiting output streams; it stays null when no agent or map factory
   * is available, and then late caches are never delivered.
   */
  private static IWeakIdentityMap kMap;
  private static final int       kDefaultMaxSize = 256;
  /**
   * Defaults to 256 unless the managedSocketOutput maxqueuesize property overrides it.
   */
  private static final int       kMaxQueueSize;
  private static final String    kAnnotateTitle;
  static {
    kAnnotateTitle = "Socket Write";
    IWeakIdentityMap LRUHighConcurrencyMap = null;
    int valueForMaxQueue = kDefaultMaxSize;
    try {
      IAgent agent = AgentShim.getAgent();
      if(agent != null) {
        IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
        if(factory != null) {
          LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketOutput");
        }
        valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketOutput.maxqueuesize",kDefaultMaxSize);
      }
    }
    catch (Throwable t) {
      // A map obtained before the failure is kept; the queue size keeps its default unless the
      // property read already finished.
      AgentShim.handleError("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew", t);
    }
    if(LRUHighConcurrencyMap != null) {
      kMap = LRUHighConcurrencyMap;
    }
    else {
      AgentShim.handleDebug("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew. No map for handling matching of stream with sockets.", new Exception());
      kMap = null;
    }
    kMaxQueueSize = valueForMaxQueue;
  }
  public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {
    if(kMap != null) {
      QueueWrapper list = (QueueWrapper)kMap.getWeak(socket);
      if(list!= null) {
        for(Iterator<WeakReference<AgentSocketOutputStream>> i = list.iterator(); i.hasNext();) {
          WeakReference<AgentSocketOutputStream> wr = i.next();
          AgentSocketOutputStream element = wr.get();
          if(element != null) {
            Socket s = element.getWilySocket();
            // Only a stream whose weakly held socket is this exact instance and which has no cache
            // yet is filled, and it is then removed through the iterator.
            if(s != null && s ==  socket && element.fCache == null) {
              element.fCache = cache;
              list.removeCurrentInIterator(i);
            }
          }
        }

      }
    }
  }

  protected SocketFormatMetricsCache getCache() {
    return fCache;
  }

  public void setCache(Socket socket) {
    // getWilySocket depends on this assignment, so setCache has to come first.
    fWilySocket = new WeakReference<Socket>(socket);
    ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache > map = SocketFormatterCache.kSocketMetricCache;
    fCache = map.getWeak(socket);
    // Without a cache, the stream waits in the socket's queue until postFlight supplies one.
    if(fCache == null && kMap != null) {
      QueueWrapper listInMap = (QueueWrapper)kMap.getWeak(socket);
      if(listInMap == null) {
        listInMap = new QueueWrapper(kMaxQueueSize);
      }
      listInMap.offer(new WeakReference<AgentSocketOutputStream>(this));
      // An already registered queue gets the reference; otherwise the new queue built above is
      // stored for the socket.
      if(kMap.containsWeakKey(socket)) {
        QueueWrapper existingList = (QueueWrapper)kMap.getWeak(socket);
        existingList.offer(new WeakReference<AgentSocketOutputStream>(this));
      }
      else {
        kMap.putWeak(socket, listInMap);
      }
    }
  }
  AgentSocketOutputStream() {}
  public final boolean addToConcurrentWriters(String methodName) throws IOException {
    // Set only after a successful increment, so removeFromConcurrentWriters decrements just the
    // writers that were actually counted.
    boolean addedConcurrentWriter = false;
    try {
      fCache.addToConcurrentWriters();
      addedConcurrentWriter = true;
    }
    catch (ThreadDeath td) {
      // Stopping a thread still propagates; any other error, even from error reporting, is
      // dropped.
      throw td;
    }
    catch (Throwable t) {
      try {
        AgentShim.handleError("Exception preparing " + methodName + " in High Performance Output Stream ", t);
      }
      catch (ThreadDeath td2) {
        throw td2;
      }
      catch (Throwable e) {
      }
    }
    return addedConcurrentWriter;
  }
  public void addToOutputBandwidth(int byteWritten) {
    try {
      // Errors are ignored so the write itself is unaffected.
      fCache.addToOutputBandwidth(byteWritten);
    }
    catch (ThreadDeath td) {
      throw td;
    }
    catch (Throwable e) {
    }
  }


  public void removeFromConcurrentWriters(boolean addedConcurrentWriter, String methodName) {
    try {
      if (addedConcurrentWriter) {
        fCache.removeFromConcurrentWriters();
      }
    }
    catch (ThreadDeath td) {
      throw td;
    }
    catch (Throwable t) {
      try {
        AgentShim.handleError("Exception ending " + methodName + " in High Performance Output Stream ", t);
      }
      catch (ThreadDeath td2) {
        throw td2;
      }
      catch (Throwable e) {
        //need nothing here..
      }
    }
  }

  public final Socket getWilySocket() {
    return fWilySocket.get();
  }

  public final void annotateBlameStack() {
    // Requires fCache to be non-null, as callers check through getCache.
    String formattedMetricName = fCache.getFormattedMetrics(9);
    SocketBackendTracer.annotateBlameStack(formattedMetricName, kAnnotateTitle, fCache);
  }

  public final void annotateBlameStack(SocketOutputStream socketOutputStream) {
    // Returns early unless the virtual stack yields an element for this stream, and annotates only
    // when a cursor and the default backend annotator both exist.
    IStackElement currentData = VirtualStack.peekIfNew(socketOutputStream);
    if (currentData == null) {
      return;
    }
    ITransactionElement currentCursor = currentData.getCursor();
    if (currentCursor != null) {
      IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper
			.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
      if (defaultBackendBlameStackAnnotator != null) {
        String formattedMetricName = fCache.getFormattedMetrics(9);
        defaultBackendBlameStackAnnotator.annotateBlameStack(formattedMetricName, fCache.getLocalAddress(),
				fCache.getHostName(), fCache.getHostAddress(), fCache.getPort(), currentCursor, currentData, true);
      }
    }
  }

  public final boolean suggestStackTraceRecording() {
    return AutomaticBoundaryDetectionAdmin.getInstance().getStrackTraceRecorder().record();
  }
  private WeakReference<Socket>          fWilySocket;
  /**
   * Volatile because postFlight may write it from a different thread than the one writing to the
   * stream.
   */
  private volatile SocketFormatMetricsCache fCache;
}
