/*
 * Keeps one ProbeCollector per remote instance id, creating it on the first data or command
 * connection and reusing it for later connections with that id. The probe name decides the
 * collector type: "java" and unknown types get a GenericProbeCollector, and other types are
 * instantiated through ProbeCollectorLoader. A heartbeat task services every collector once a
 * second and drops those whose serviceProbe returns false. The manager also holds a capped method
 * cache for collectors. It tells collectors to reset their probe filters when directives load, and
 * publishes sustainability metrics for probes, tracers, remote threads and cached methods.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.AArfConnection;
import com.dorratra.introscope.agent.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.arf.ArfDataConnection;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.ArfMessageFactory;
import com.dorratra.introscope.agent.arf.IArfConnectionListener;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.util.adt.ConcurrentStripLockByKey;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ProbeManager implements IArfConnectionListener, IDirectiveLoadListener {
	
	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;
	private final Module kModule = new Module("ProbeCollector");

	/**
	 * Keyed by connection instance id. Entries leave only through removeCollector or when
	 * serviceProbe returns false during servicing.
	 */
	private final ConcurrentHashMap<String,ProbeCollector> fProbes = new ConcurrentHashMap<String, ProbeCollector>();
	/**
	 * Capped concurrent map from the agent's factory, so entries can be evicted; the listener
	 * installed in the constructor only logs evictions.
	 */
	private final Map fMethodCache;
	
	/**
	 * Static and volatile, so all ProbeManager instances share one service reference, looked up
	 * lazily in getSIService.
	 */
	private static volatile IIntelligentInstrumentationTracerHelper sSIService = null; 
	
	/**
	 * Per-key locking lets different instance ids create collectors in parallel while allowing
	 * only one creation per id.
	 */
	private final ConcurrentStripLockByKey lockByKey = new ConcurrentStripLockByKey();

	private final boolean kAllowLocalProbesOnly;
        private static final String ARF_PROTOCOL_VERSION = "1.1.0";
        private final String kProbeProcessNameKey = "introscope.remoteagent.probe.process.name";
        /**
         * Defaults used when the properties are absent. Collectors read the resulting formats
         * through getProbeProcessNameFormat and getProbeAgentNameFormat.
         */
        private final String kProbeProcessDefaultName = "{type}";
        private final String kProbeProcessName;
        
        private final String kProbeAgentNameKey = "introscope.remoteagent.probe.agent.name";
        private final String kProbeAgentDefaultName = "{program}";
        private final String kProbeAgentName;

        private final ProbeCollectorLoader fLoader;
  
	/**
	 * Construction order matters. The loader is built after the other fields because its
	 * constructor receives this manager and loads plugins. The heartbeat is started last so
	 * servicing begins only once everything is assigned.
	 */
	public ProbeManager (IAgent agent, boolean localOnly) {
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		fMethodCache = fAgent.IAgent_getConcurrentMapFactory().getConcurrentCappedMap ("ProbeCollectorMethodCache");
		
		// Registers for directive loads only when a dynamic instrumentation transformer exists;
		// without one, nothing here triggers notifyDirectivesLoaded.
		if (fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer()!=null) { 
			fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().registerDirectiveLoadListener(this);
		} 

                kAllowLocalProbesOnly = localOnly;

                kProbeProcessName = fAgent.IAgent_getIndexedProperties().getProperty(kProbeProcessNameKey, kProbeProcessDefaultName);
                kProbeAgentName = fAgent.IAgent_getIndexedProperties().getProperty(kProbeAgentNameKey, kProbeAgentDefaultName);

                // The cast assumes the factory returns an ICappedMap, which setCallback requires.
                ICappedMap map = (ICappedMap) fMethodCache;
                map.setCallback(new ICappedMap.IOnEntryRemovedListener()
						{
							public void onEntryRemoved(final Map.Entry entry){
								if(fFeedback.isDebugEnabled(kModule)){
									fFeedback.debug(kModule, "Method Cache entry " + entry.getKey() + " aged out.");
								}
							}   
						});
                
		// Load the probe collector plugins
		fLoader = new ProbeCollectorLoader (agent, this);
                
		startProbeManagerService();
	}

	public IIntelligentInstrumentationTracerHelper getSIService() {
		// A failed lookup is logged and returns null. The field stays null, so the next call tries
		// again.
		if (sSIService == null &&  fAgent != null) {
			try {
				sSIService =  fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
			} catch (Exception e) {
				fFeedback.error (e.getMessage(), e);
			}
		}
		return sSIService;
	}
	
    
    private void startProbeManagerService () {
      // Service the probe collectors every second on the common heartbeat
      fAgent.IAgent_getCommonHeartbeat().addBehavior (new ITimestampedRunnable() {
        public void ITimestampedRunnable_execute (final long nowInMillis) {
          try {
			serviceProbeCollectors();
		} catch (Exception e) {
			e.printStackTrace();
		}
        }}, "ProbeManagerService", true, 1000, false);
    }

	
    public Map getMethodCache() {
		return fMethodCache;
	}
	
  /**
   * This is the base metric node for server health metrics under which connection information is collected.
   */
  public static String sSustainabilityBaseMetricName = "Agent Stats|Sustainability|Probe Collector";

	
    /**
     * Double-checked creation: a lock-free get serves the common case. On a miss, the per-id lock
     * is taken and the map is rechecked, so two racing connections for the same id end up sharing
     * one collector. Identity fields are then filled only where still null, so the first
     * connection to supply a value wins. For example, a collector first seen without a pod name
     * takes one from a later connection and never changes it afterwards.
     */
    private ProbeCollector getCollector (final AArfConnection conn) {
          String instid = conn.getInstanceId();
          ProbeCollector c = null;  
          c = fProbes.get(instid);
          if (c == null) {
              Lock lock = lockByKey.lock (instid);
            try {
                if (fProbes.containsKey(instid)) {
                      c = fProbes.get(instid);
                  } else {
                      c = createProbeCollector(conn, instid);
                      fProbes.put(instid, c);
                  }
            } finally {
                  lockByKey.unlock (instid, lock);
              }
          }
          if (c != null) {
            if (c.getProbe() == null) {
				c.setProbe(conn.getProbe());
				// Record the protocol of the collector's first connection
				TransactionHarvestHelper.fLanguage = conn.getProbe();
			}
              if (c.getProgram() == null) c.setProgram(conn.getProgram());
              if (c.getPid() == null) c.setPid(conn.getPid());
              if (c.getTid() == null) c.setTid(conn.getTid());
              if (c.getHost() == null) c.setHost(conn.getHost());
              if (c.getAppName() == null) c.setAppName(conn.getAppName());
              // Unlike the fields above, container and pod fields are copied only when the
              // connection actually carries a value.
              if ((c.getContainerId() == null) && (conn.getContainerId() != null)) c.setContainerId(conn.getContainerId());
              if ((c.getContainerName() == null) && (conn.getContainerName() != null)) c.setContainerName(conn.getContainerName());
              if ((c.getPodIpAddress() == null) && (conn.getPodIpAddress() != null)) c.setPodIpAddress(conn.getPodIpAddress());
              if ((c.getPodName() == null) && (conn.getPodName() != null)) c.setPodName(conn.getPodName());
              if ((c.getPodNamespace() == null) && (conn.getPodNamespace() != null)) c.setPodNamespace(conn.getPodNamespace());
          }
        c.addConnection (conn);
        return c;
      }

    /**
     * Examples: probe "java" always gets a GenericProbeCollector. A type with a registered plugin
     * gets that plugin's class. A type with no registration makes the loader return null, which
     * logs an info message and falls back to GenericProbeCollector.
     */
    private ProbeCollector createProbeCollector(final AArfConnection conn, final String instid) {
	ProbeCollector c;
	if ("java".equals(conn.getProbe())) {
		c = new GenericProbeCollector(fAgent, this);
	} else {
          c = fLoader.loadProbeCollector(conn.getProbe());
	}
          if (c == null) { 
              fFeedback.info(kModule, "Unknown probe type "+conn.getProbe()+", using Generic Probe Collector.");
              c = new GenericProbeCollector(fAgent, this);
          }
          c.setInstId(instid);
        return c;
    }

    @Override
	public void openConnection (final ArfDataConnection conn)  {
        ProbeCollector c = getCollector(conn);
           // A data connection is attached only to an open collector and is closed otherwise,
           // while a command connection is always attached and then receives the version message.
           if (c.isOpen()) {
               conn.setListener(c);
           } else {
               fFeedback.info(kModule, "Collector is closed, rejecting data connection: " + conn.toString());
               conn.close();
           }
      }
    @Override
	public void openConnection (final ArfCommandConnection conn)  {
           ProbeCollector c = getCollector(conn);
              conn.setListener(c);
              sendCollectorInfo(conn);
      }

    public void removeCollector (String instid)  {
        fProbes.remove(instid);
      }

	/**
	 * Does not clear fMethodCache. It resets the deep instrumentation parameter when the service
	 * is available, then asks each current collector to send a probe filter reset.
	 */
	public void resetMethodCache() {
		IIntelligentInstrumentationTracerHelper sis = getSIService();
		if(sis!=null) {
			sis.resetDeepInstrumentationParameter();
		} else {
			fFeedback.debug(kModule, "resetMethodCache() not calling resetDeepInstrumentationParameter() due to IntelligentInstrumentationService not available.");
		}
		
		Iterator i = fProbes.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			ProbeCollector c = (ProbeCollector) e.getValue();
			c.sendProbeFilterResetMsg();
		}
	}	
	
	public void getProbeCollectorMetrics() {
	    getProbeCollectorMetrics("");
	}

    public void getHttpProbeCollectorMetrics()  {
        getProbeCollectorMetrics("HTTP|");
    }

    /**
     * Metric names join the base name, nodeName and suffix with nothing in between. With "" this
     * gives "Agent Stats|Sustainability|Probe Collector:Probe Count".
     */
    public void getProbeCollectorMetrics(String nodeName) {
		DataAccumulatorFactory daf = fAgent.IAgent_getDataAccumulatorFactory();
		daf.safeGetIntegerFluctuatingCounterDataAccumulator(sSustainabilityBaseMetricName + nodeName + ":Probe Count")
				.IIntegerCounterDataAccumulator_setValue(fProbes.size());
		IIntegerAverageDataAccumulator ta = daf
				.safeGetIntegerAverageDataAccumulator(sSustainabilityBaseMetricName + nodeName + ":Concurrent Tracers");
		// The tracer average receives one data point per current collector, namely the size of its
		// tracer map.
		Iterator i = fProbes.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			ProbeCollector c = (ProbeCollector) e.getValue();
			ta.IIntegerAggregatingDataAccumulator_recordDataPoint(c.getTracerMapSize());
		}
        daf.safeGetIntegerFluctuatingCounterDataAccumulator(sSustainabilityBaseMetricName + nodeName + ":Remote Thread Count")
        		.IIntegerCounterDataAccumulator_setValue(InvocationData.getCacheHelper().getExternalThreadCount());        
        daf.safeGetIntegerFluctuatingCounterDataAccumulator(sSustainabilityBaseMetricName + nodeName + ":Traced Method Count")
                .IIntegerCounterDataAccumulator_setValue(fMethodCache.size()); 	   
	}

	public void serviceProbeCollectors() throws Exception {
		// ConcurrentHashMap iteration is weakly consistent, so collectors added during a pass may
		// or may not be visited. Iterator.remove deletes the mapping from fProbes.
		Iterator i = fProbes.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			ProbeCollector c = (ProbeCollector) e.getValue();
			if (!c.serviceProbe()) i.remove();
		}
		
	}
    /**
     * Called by the dynamic instrumentation transformer this manager registered with in the
     * constructor.
     */
    public void notifyDirectivesLoaded (final Object settings) {
		resetMethodCache(); 
	}

	public boolean allowLocalProbesOnly() {
		return kAllowLocalProbesOnly;
	}	
        public String getProbeProcessNameFormat() {
          return kProbeProcessName;
        }
        public String getProbeAgentNameFormat() {
          return kProbeAgentName;
        }
	public void notifyRedefinitionComplete() {}

    /**
     * Sends a "config" message with command "version", carrying the collector version and
     * ARF_PROTOCOL_VERSION. A failure is logged and the connection is left as is.
     */
    private void sendCollectorInfo(AArfConnection conn) {
        try {
            ArfMessage m = ArfMessageFactory.getWriterInstance("config");
            m.setCmd("version");
            ArfMap map = new ArfMap();
            map.putString ("collector", CollectorAgentInfo.INSTANCE.getVersion());
            map.putString ("arfp", ARF_PROTOCOL_VERSION);
            m.setParams(map);
            conn.sendNow(m.writeMessage());
        } catch (Exception e) {
            fFeedback.error(e);
         }
     }

}
