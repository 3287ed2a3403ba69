package com.dorratra.introscope.gcmonitor.instrumentation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.introscope.gcmonitor.agent.GCMonitorAgentService;
import com.dorratra.util.feedback.Module;

import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A factory to create data collectors.
 * </p>
 * <p>
 * This class checks the version of the JRE and instantiates the appropriate collector.
 * </p>
 *
 */
public class CollectorFactory {

	/**
	 * Every feedback message from this factory is logged under this module.
	 */
	private static final Module module = new Module("GCMonitor");

    /**
     * Resolved once, when the class loads. It stays null if neither the service nor the shim
     * supplies an agent.
     */
    public static final IAgent agent;
    static {
    	IAgent jagent = GCMonitorAgentService.getAgent();
    	// The agent from GCMonitorAgentService is preferred. The shim is asked only when that
    	// returns null.
    	if (jagent == null) {
    		// fall back to the agent shim when the service has no agent
            try {
                jagent = AgentShim.getAgent();
            } catch (AgentNotAvailableException x) {
            }
    	}	
        agent = jagent;
    }
    
    
    static final String GC_EVENT_MEM_COLLECTION_ENABLED = "introscope.agent.gcmonitor.gcEventMemoryCollection.enabled";


    /**
     * Returns a list of GC memory collectors based on the current Java version.
     * 
     * 
     * @param garbageCollectorMXBeans
     * @param heapPoolNames
     * @return the initialized collectors, possibly empty
     */
    public static List<Collector> getGCEventMemoryCollectors(List<GarbageCollectorMXBean> garbageCollectorMXBeans, Set<String> heapPoolNames) {
        // Fixes the version to the running JRE. The package-private overload takes the version as
        // an argument.
        return getGCEventMemoryCollectors(JavaVersion.CURRENT, garbageCollectorMXBeans, heapPoolNames);
    }

    /**
     * Returns a new list on every call. It is empty below 1.7, when the property disables
     * collection, or when no collector could be created and initialised.
     */
    static List<Collector> getGCEventMemoryCollectors(JavaVersion version, List<GarbageCollectorMXBean> garbageCollectorMXBeans, Set<String> heapPoolNames) {
        List<Collector> list = new ArrayList<Collector>();
        if (version.satisfies(">=1.7")) {
            // Java 1.7 or above: try to create memory collectors
            if (isGCEventMemoryCollectorEnabled()) {     
            	for (GarbageCollectorMXBean gcMXbean : garbageCollectorMXBeans) {
                    Collector gc = createInstanceOfMemoryCollector(gcMXbean, heapPoolNames);
                    // A bean is skipped if its collector is null or init() returns false. The
                    // remaining beans are still tried.
                    if (gc != null && gc.init()) {
                        list.add(gc);
                    }
            	}
            }
            
        } else {
            // version <=1.6: GC memory collector not supported
            agent.IAgent_getModuleFeedback().debug(module, "GC Event Collector is not supported for jvm version: " + version);
        }
        return list;
    }

    private static Collector createInstanceOfMemoryCollector(GarbageCollectorMXBean gcMXbean, Set<String> heapPoolNames) {
        // Loaded by name, so this class has no direct reference to the jvm17 collector. The class
        // is only loaded on the 1.7+ path.
        String className = "com.dorratra.introscope.gcmonitor.jvm17.GCListenerMemoryCollector";
        String errorMessage = "Unable to create collector instance for class " + className;
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);

            // The class must have a public constructor taking (GarbageCollectorMXBean, Set).
            Object obj = clazz.getConstructor(GarbageCollectorMXBean.class, Set.class).newInstance(gcMXbean, heapPoolNames);

            if (!(obj instanceof Collector)) {
                return null;
            }
            
            if (agent != null) {
                agent.IAgent_getModuleFeedback().trace(module, "Successfully created instance of class: " + className + " with argument gc bean: " + gcMXbean.getName());
            }
            return (Collector) obj;
        } catch (Exception e) {
            if (agent != null) {
                agent.IAgent_getModuleFeedback().error(module, errorMessage, e);
            }
            return null;
        }
    }

    private static boolean isGCEventMemoryCollectorEnabled() {
        // for any reason the IndexedProperties are not available: default to true
        boolean enabled = true;

        if ((agent != null) && (agent.IAgent_getIndexedProperties() != null)) {
            // A missing property reads as "true". parseBoolean treats any value other than "true",
            // ignoring case, as false.
            enabled = Boolean.parseBoolean(agent.IAgent_getIndexedProperties().getProperty(GC_EVENT_MEM_COLLECTION_ENABLED, Boolean.TRUE.toString()));
        }

        return enabled;
    }

}
