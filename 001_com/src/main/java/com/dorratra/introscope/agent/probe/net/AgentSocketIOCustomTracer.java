/*
 * Measures socket traffic for instrumented reads and writes by turning each socket context (a
 * SocketImpl or one of its streams) into cached per-connection metrics. The read and write entry
 * points go through routeIOCall, which skips work in the two lowest overhead modes, builds a
 * CacheItem once per context with createInvocationData, caches it under the context object in
 * ioContextCache, and then lets the item process the byte count. readEnd later adds the bytes
 * actually read, and only to contexts already cached. createInvocationData chooses server or
 * client naming from socketScreen, applies TracedSockets clamping and a stack blacklist, and fills
 * metric names and accumulators. A true result from processing makes the caller ask SocketUtils to
 * suggest stack trace recording.
 */
package com.dorratra.introscope.agent.probe.net;

import com.sun.istack.internal.NotNull;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.clamp.TracedSockets;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.introscope.agent.util.SocketUtils;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.ConcurrentWeakIdentityHighPerformanceLRUHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.SocketImpl;

public class AgentSocketIOCustomTracer {
  private static final String  kServerSocketTracerMetric = "Sockets|Server|Port {port}";
  private static final String  kClientSocketTracerMetric = "Sockets|Client|{hostname}|Port {port}";
  private static final String  kOutputBandwidthMetric = ":Output Bandwidth (Bytes Per Second)";
  private static final String  kInputBandwithMetric = ":Input Bandwidth (Bytes Per Second)";
  private static final String  kConcurrentWritersMetric = ":Concurrent Writers";
  private static final String  kConcurrentReadersMetric = ":Concurrent Readers";
  private static final String  kBackendTracerMetric = "Backends|System {hostname} on port {port}";
  private static final String  kAppMapComponent = "System {hostname} on port {port}";
  private static final String  kIOContextCacheMapName = "SocketIOContextCacheMap";
  private static final String  kSocketImplCacheMapName = "SocketImplCacheMap";
  private static Module module = new Module("AgentSocketIOCustomTracer");
  private static IModuleFeedbackChannel feedback;
  private static IAgent agent;
  /**
   * Set only after AgentShim returns an agent; while it is false, init tries again on each call
   * and both cache builders return null.
   */
  private static boolean initAgent = false;
  /**
   * Both caches are built while the class initializes; while the agent is not available they stay
   * null, and routeIOCall builds them on a later call.
   */
  public static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object,CacheItem> ioContextCache = createMap();
  public static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object,Boolean> socketScreen = createSocketImplCacheMap();

  /**
   * Fetches the agent and its feedback channel once; an AgentNotAvailableException is swallowed
   * and leaves initAgent false, so a later call retries.
   */
  private static void init() {
    try {
      if(!initAgent) {
        agent = com.dorratra.introscope.agent.AgentShim.getAgent();
        feedback = agent.IAgent_getModuleFeedback();
        initAgent=true;
      }

    }catch (AgentNotAvailableException e) {
    }
  }

  /**
   * Registers a capped weak-identity map policy under kIOContextCacheMapName with the agent's map
   * factory and common heartbeat, then fetches the map by that same name; returns null when no
   * agent is available.
   */
  private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object,CacheItem> createMap() {
    init();
    if(!initAgent) return null;
    ConcurrentMapFactory factory = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();
    ConcurrentMapFactory.ConcurrentMapPolicy p = new ConcurrentMapFactory.ConcurrentMapPolicy( kIOContextCacheMapName, ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity,
        true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal, 16, 1000, 0, .75f, 1000, 0);
    IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
    factory.addMapPolicy(kIOContextCacheMapName, p, agent.IAgent_getModuleFeedback(), beat);
    return factory.getConcurrentCappedWeakIdentityHashMap(kIOContextCacheMapName);
  }

  /**
   * Same registration as createMap under kSocketImplCacheMapName; the Boolean values are not read
   * here, only whether an impl or socket has an entry, which createInvocationData treats as a
   * server-side connection.
   */
  private static ConcurrentWeakIdentityHighPerformanceLRUHashMap<Object,Boolean> createSocketImplCacheMap() {
    init();
    if(!initAgent) return null;
    ConcurrentMapFactory factory = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();
    ConcurrentMapFactory.ConcurrentMapPolicy p = new ConcurrentMapFactory.ConcurrentMapPolicy( kSocketImplCacheMapName, ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity,
        true, ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal, 16, 1000, 0, .75f, 1000, 0);
    IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
    factory.addMapPolicy(kSocketImplCacheMapName, p, agent.IAgent_getModuleFeedback(), beat);
    return factory.getConcurrentCappedWeakIdentityHashMap(kSocketImplCacheMapName);
  }

  //
  //Registers the context as a read with no bytes; the byte count is recorded by readEnd.
  //
  public static void readStart(final Object data) {
    // With zero bytes and isWrite false, routeIOCall creates the cache entry if needed and process
    // runs the metric poller without adding any bytes.
    read(data, false, 0);
  }

  /**
   * Exceptions are swallowed so an exception in tracing is not thrown into the traced read.
   */
  private static void read(final Object impl, final boolean isWrite, final int bytes) {
    try{
      boolean record = routeIOCall(impl, isWrite, bytes);
      if(record) SocketUtils.suggestStackTraceRecording();
    }catch(Exception e) {}
  }
  /**
   * Adds the bytes read to the input bandwidth of an already cached context.
   *
   * @param readBytes
   * @param data
   * @return readBytes, unchanged
   */
  public static int readEnd(final int readBytes, final Object data) {
    try {
      // readEnd never calls routeIOCall, so it neither builds the caches nor creates entries; it
      // counts bytes only for contexts that a read start or write has already cached.
      if(ioContextCache.containsWeakKey(data)) {
        // Same overhead gate as routeIOCall; in the two lowest modes the bytes read are dropped.
        if (! checkWithOverheadMgr()) {
          // processOnlyBandwidth true with isWrite false sends process down its input-only branch,
          // e.g. readBytes 512 adds 512 to the connection's input bandwidth.
          ioContextCache.getWeak(data).process(new Object[]{ false, readBytes, true, data.toString()});
        }
      }
    } catch (Exception e) {
      //ignore
    }
    // Returns the count it was given so the result can be passed straight through.
    return readBytes;
  }

  public static void write(final Object data, final int writeBytes) {
    write(data, true, writeBytes);
  }

  /**
   * A null array records nothing; otherwise the array's full length is counted as written.
   */
  public static void write(final Object data, final byte[] input) {
    if(input != null)
      write(data, true, input.length);
  }

  /**
   * A single-byte write counts as one byte.
   */
  public static void write(final Object data) {
    write(data, true, 1);
  }

  /**
   * Same routing as read but with isWrite true, so process adds the bytes to output bandwidth.
   */
  private static void write(final Object impl, final boolean isWrite, final int bytes) {
    try{
      boolean record = routeIOCall(impl, isWrite, bytes);
      if(record) SocketUtils.suggestStackTraceRecording();
    }catch(Exception e) {}
  }

  /**
   * Returns true only when a client connection's write or read start was processed, because the
   * processOnlyBandwidth slot is always false here; the overhead gate, a NoOp item or any
   * exception give false.
   */
  private static boolean routeIOCall(final Object context, final boolean isWrite, final int bytes) {
    try{
      if(checkWithOverheadMgr())
        return false;

      // Builds the caches on demand when class initialization ran before the agent was available.
      if(ioContextCache == null) ioContextCache = createMap();
      if(socketScreen == null) socketScreen = createSocketImplCacheMap();
      CacheItem id;
      // Each context gets one item on first sight, including NoOp items for contexts that can't be
      // traced, so the reflective lookup and naming run once per context while it stays cached.
      if(! ioContextCache.containsWeakKey(context)) {
        id = createInvocationData(context);
        ioContextCache.putWeak(context, id);
      }

      // The context's toString is passed so process can compare it with the description stored at
      // creation.
      return ioContextCache.getWeak(context).process(new Object[]{ isWrite, bytes, false, context.toString()});
    } catch (Exception e) {
      //ignore...
      return false;
    }
  }

  /**
   * Resolves a SocketImpl directly or reflectively from a stream, decides server or client side,
   * and returns a NoOp item when the socket is clamped, the stack holds a blacklisted name, no
   * impl is found, or anything throws.
   */
  private static CacheItem createInvocationData(final Object impl) {
    // The blacklist is a comma-separated list of names matched as substrings of the current stack
    // string.
    String[] lClassBlacklist = "com.dorratra.isengard".split(",");
    try {

      SocketImpl socketImpl = null;
      Object socket = null;

      if(impl instanceof SocketImpl) {
        socketImpl = (SocketImpl) impl;
      } else if( (impl instanceof OutputStream) || (impl instanceof InputStream )) {
        // Streams carry their impl and socket in fields read by reflection; either lookup may
        // return null.
        socketImpl = getImplementationFromStream(impl);
        socket = getSocketFromStream(impl);
      }

      if(socketImpl != null) {

        SocketUtils.SocketPojo socketInfo = new SocketUtils.SocketPojo(socketImpl);
        Object compareSocket = socketScreen.getWeak(socketImpl);

        //if the socket impl is not in the screen, try again with the socket itself
        if( (compareSocket == null) && (socket != null)) {
          compareSocket = socketScreen.getWeak(socket);
        }

        boolean isTraced = true;

        // Server side, found in socketScreen, is checked by local port; client side is checked by
        // remote address and port.
        if(compareSocket != null) {
          isTraced = TracedSockets.isTraced(socketInfo.getLocalPort());
        } else {
          isTraced = TracedSockets.isTraced(socketInfo.getInetAddress(), socketInfo.getPort());
        }

        if(! isTraced) {
          // Caching a NoOp item means a clamped socket is not examined again on later calls for
          // the same context.
          return new NoOpCacheItem("Socket has been clamped. " + socketInfo.toString());
        }

        // Uses an empty probe identification and no tracer factories; the external tracer for
        // socketInfo supplies the InvocationData that the item will wrap.
        ProbeInformation probeInfo = new ProbeInformation( agent, new ProbeIdentification("","","","") , new ITracerFactory[0]);
        InvocationData returnInvD = probeInfo.getExternalTracer(agent, socketInfo, true);
        returnInvD.setDefaultCacheProvider();
        //skip connections whose current stack contains a blacklisted class
        String currentThreadStackTrace = SocketUtils.getStackString();
        // A stack string containing any blacklist entry yields a NoOp item, so that context is not
        // measured while its entry stays cached.
        for(String ignoreItem : lClassBlacklist) {
          if(currentThreadStackTrace.contains(ignoreItem))
          return new NoOpCacheItem("Connection is from a blacklist: " + ignoreItem);
        }

        // The port stored is the local port for server sockets and the remote port for client
        // sockets, matching the port used in the resource name.
        SocketFormatMetricsCache cachedResource = new SocketFormatMetricsCache(
                socketInfo.getLocalAddress().getHostAddress() == null ? null : socketInfo.getLocalAddress().getHostAddress(),
                                                   socketInfo.getInetAddress().getHostName().toLowerCase()  ,
                                                   socketInfo.getInetAddress().getHostAddress(),
                                                   compareSocket != null ? socketInfo.getLocalPort() : socketInfo.getPort());
        // Example: a server socket on local port 8080 is named Sockets|Server|Port 8080, and a
        // client to host db1 on port 5432 is named Sockets|Client|db1|Port 5432.
        if(compareSocket != null) {
          //server socket
          cachedResource.setResourceName(getFormattedString( kServerSocketTracerMetric, socketInfo.getInetAddress().getHostName(), socketInfo.getLocalPort()));
          cachedResource.setClientConnection(false);
        } else {
          //client socket
          cachedResource.setResourceName(getFormattedString( kClientSocketTracerMetric, socketInfo.getInetAddress().getHostName(), socketInfo.getPort()));
          cachedResource.setClientConnection(true);
        }

        completeMetricsAndAccumulators(cachedResource);
        returnInvD.setPartialSocketFormattedName(cachedResource);

        // The description is the context's toString at creation time; process rejects later calls
        // whose toString differs.
        return new InvocationDataCacheItem(returnInvD).setItemDescription(impl.toString());

      } else {
        //cache something to avoid re-trying
        return  new NoOpCacheItem("Cant retrieve info from Context object");
      }
    } catch (Exception e) {
      // Errors are caught as well, so a failure here still returns a NoOp item that routeIOCall
      // caches instead of retrying on every I/O call.
      return new NoOpCacheItem("Cant create Invocation Data: " + e );
    } catch (Error error) {
      return new NoOpCacheItem("Cant create Invocation Data: " + error );
    }
  }

  /**
   * getDeclaredField searches only the stream's own class, so a class without its own impl field
   * yields null; a value that is not a SocketImpl fails the cast and also yields null.
   */
  private static SocketImpl getImplementationFromStream(final Object stream) {
    try {
      Field implField = stream.getClass().getDeclaredField("impl");
      implField.setAccessible(true);
      return (SocketImpl) implField.get(stream);
    } catch (Exception e) {
      if(feedback.isTraceEnabled(module))
        feedback.trace(module,"Error in getting backing implementation object from " + stream);
      return null;
    }
  }

  /**
   * Same reflective lookup for the socket field, returned untyped because it is used only as a
   * socketScreen key.
   */
  private static Object getSocketFromStream(final Object stream) {
    try {
      Field socketField = stream.getClass().getDeclaredField("socket");
      socketField.setAccessible(true);
      return socketField.get(stream);
    } catch (Exception e) {
      if(feedback.isTraceEnabled(module))
        feedback.trace(module,"Error in getting backing socket object from " + stream);
      return null;
    }
  }

  /**
   * Fills metric slots by position: 5 and 6 get concurrent readers and writers with fluctuating
   * counters, 8 and 7 get input and output bandwidth with rate accumulators, and 9 (backend) and
   * 10 (application map component) get names only. annotateBlameStack reads slot 9. One catch
   * covers every step, so a failure partway leaves the later slots unset.
   */
  private static void completeMetricsAndAccumulators(final SocketFormatMetricsCache cache) {
    try{

    String resourceName = cache.getResourceName();
    String hostName = cache.getHostName();
    int port = cache.getPort();
    int metricPosition = 5;
    // Example: Sockets|Client|db1|Port 5432 becomes Sockets|Client|db1|Port 5432:Concurrent
    // Readers, and formatting it again finds no placeholders left.
    String formattedMetricName = resourceName + kConcurrentReadersMetric;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setAccumulators(agent.IAgent_getDataAccumulatorFactory().
        safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition );
    cache.setFormattedMetrics( formattedMetricName, metricPosition );

    metricPosition = 6;
    formattedMetricName = resourceName + kConcurrentWritersMetric;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setAccumulators(agent.IAgent_getDataAccumulatorFactory().
        safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition );
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    metricPosition = 8;
    formattedMetricName = resourceName +  kInputBandwithMetric;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setAccumulators(agent.IAgent_getDataAccumulatorFactory().
        safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition );
    cache.setFormattedMetrics(formattedMetricName, metricPosition);


    metricPosition = 7;
    formattedMetricName = resourceName + kOutputBandwidthMetric;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setAccumulators(agent.IAgent_getDataAccumulatorFactory().
        safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition );
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    metricPosition = 9;
    // The backend and component templates still hold placeholders, e.g. Backends|System db1 on
    // port 5432, filled from the cached host name and port.
    formattedMetricName = kBackendTracerMetric;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    metricPosition = 10;
    formattedMetricName = kAppMapComponent;
    formattedMetricName = getFormattedString(formattedMetricName, hostName, port);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);
    } catch(Exception e) {
      //ignore - this is a catch-all
    }
  }

  /**
   * Replaces only the first {hostname} and the first {port}, and a template missing either keeps
   * its text as is; e.g. System {hostname} on port {port} with db1 and 5432 gives System db1 on
   * port 5432.
   */
  private static String getFormattedString(String resourceName, String hostName, int port) {
    char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
    char[] kPortPlaceHolder = "{port}".toCharArray();

    WilyStringBuilder bldr = new WilyStringBuilder();
    bldr.setString(resourceName);
    int i = bldr.indexOf(kHostNamePlaceHolder);
    if (i >= 0)
      bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, hostName);

    i = bldr.indexOf(kPortPlaceHolder);
    if (i >= 0)
      bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(port));

    return bldr.toString();
  }

  /**
   * True in the two lowest overhead modes, where socket tracing is skipped.
   */
  private static boolean checkWithOverheadMgr() {
    return ( OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
            || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());
  }


  /**
   * Base of the values in ioContextCache; process receives the packed call arguments and returns
   * whether stack trace recording should be suggested.
   */
  private abstract static class CacheItem {
    static int INVOCATION_DATA_ITEM = 0;
    static int NO_OP_ITEM = 1;
    int type = INVOCATION_DATA_ITEM;
    abstract Object getRawItem();
    public String getItemDescription() {
      return "CacheItem";
    }
    abstract boolean process(Object[] input);
  }

  /**
   * Wraps the InvocationData whose partial formatted name holds the connection's
   * SocketFormatMetricsCache.
   */
  private static class InvocationDataCacheItem extends CacheItem {
    String itemDescription = "InvocationData";
    InvocationData data;

    public InvocationDataCacheItem(InvocationData invocationData) {
      this.type = INVOCATION_DATA_ITEM;
      this.data = invocationData;
    }
    @Override
    InvocationData getRawItem() {
      return this.data;
    }

    public CacheItem setItemDescription(String des) {
      this.itemDescription = des;
      return this;
    }

    @Override
    public String getItemDescription() {
      return itemDescription;
    }

    @Override
    //expects an array of objects which is cast as follows:
    //[0] = isWrite(bool)
    //[1] = bytes (int)
    //[2] = processOnlyBandwidth (bool); on a read, only the input bandwidth is added
    //[3] = contextDescription (of what was passed in when this cacheItem was created).
    //      - it must match the value cached by createInvocationData,
    //      a small validation check that we have the right Object
    //
    boolean process(Object[] input) {
      boolean record = false;
      try{
        if(data == null || input == null) return false;
        boolean isWrite = (Boolean)input[0];
        int bytes = (Integer)input[1];
        boolean processOnlyBandwidth = (Boolean)input[2];
        String contextDescription = (String)input[3];

        // A mismatch means the context's current toString differs from the one stored at creation,
        // so the call is logged at debug level and ignored.
        if(! contextDescription.equals(this.getItemDescription())) {
          feedback.debug(module, "Error!! " + contextDescription + ", itemdesc: " + getItemDescription());
          return false;
        }

        // Only readEnd takes this branch: the input bytes are added and the poller runs, with no
        // blame stack annotation.
        if(processOnlyBandwidth && ! isWrite) {
          SocketFormatMetricsCache lvSFMC = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
          lvSFMC.addToInputBandwidth(bytes);
          data.setPartialSocketFormattedName(lvSFMC);
          lvSFMC.loopMetricPoller(isWrite, false);
          return true;
        }

        SocketFormatMetricsCache lvSFMC = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
        // Reads that come through here add no bytes; their count arrives later through readEnd.
        if (isWrite) lvSFMC.addToOutputBandwidth(bytes);
        data.setPartialSocketFormattedName(lvSFMC);
        lvSFMC.loopMetricPoller(isWrite, true);

        // Only client connections annotate the blame stack and ask for stack trace recording.
        if(lvSFMC.isClientConnection()) {
          annotateBlameStack(data,isWrite);
          record=true;
        }
      } catch(Exception e) {
      }
      return record;
    }

    /**
     * Annotates the current virtual stack element with the backend name from slot 9 plus the local
     * address, host and port; returns silently when there is no element, no cursor or no default
     * annotator.
     */
    private void annotateBlameStack(@NotNull InvocationData data, boolean isWrite) {
      try{
        com.dorratra.introscope.agent.trace.IStackElement element = com.dorratra.introscope.agent.blame.VirtualStack.peek();
        if(element == null) return;

        com.dorratra.introscope.agent.trace.cas.ITransactionElement currentCursor = element.getCursor();
        SocketFormatMetricsCache fCache = (SocketFormatMetricsCache)data.getPartialSocketFormattedName();
        if(currentCursor != null) {
          com.dorratra.introscope.agent.IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
          if(defaultBackendBlameStackAnnotator != null) {

            String formattedMetricName = fCache.getFormattedMetrics( 9 );
            defaultBackendBlameStackAnnotator.annotateBlameStack( formattedMetricName, fCache.getLocalAddress(), fCache.getHostName(), fCache.getHostAddress(),fCache.getPort(), currentCursor, element, true );
          }
        }
      } catch(Exception e) {
      }
    }
  }

  /**
   * Cached for contexts that are not traced; process returns false unconditionally, so such
   * contexts stop at the cache lookup.
   */
  private static class NoOpCacheItem extends CacheItem {
    String itemDescription = "No Op";

    public NoOpCacheItem(final String itemDescription) {
      this.itemDescription = itemDescription;
      this.type = NO_OP_ITEM;
    }

    String getRawItem() {
      return this.itemDescription;
    }

    boolean process(Object[] input) {
      //no op
      return false;
    }
  }


}
