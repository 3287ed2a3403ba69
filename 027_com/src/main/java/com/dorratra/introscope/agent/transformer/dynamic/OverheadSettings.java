/*
 * Describes which tracer flags an overhead level forces on or off, and keeps static registries
 * shared by the agent. These are the handlers per OverheadMode, the tracer-group settings and
 * agent properties captured at startup, and fixed lists of flag names. Instances come from of,
 * which seeds the force-on set for the low level; the force-on and force-off sets can then be
 * edited one flag at a time.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverheadSettings {

    /**
     * Integer level indices accepted by of; only LOW_WITH_ONLY_FRONTEND_BACKEND (1) is treated
     * specially there, so 0, 2 or any other value yields empty lists.
     */
    public static final int ABSOLUTE_LOW_MODE = 0;
	public static final int LOW_WITH_ONLY_FRONTEND_BACKEND = 1;
	public static final int DEFAULT_MODE = 2;

    /**
     * Hash sets, so adding a flag twice keeps one entry and removing an absent flag does nothing.
     */
    private Set forcedOnFeatures = new HashSet();
    private Set forcedOffFeatures = new HashSet();
    
    private IOverheadHandler overheadHandler = null;
    
    private static Map<OverheadMode, IOverheadHandler> overheadHandlers
        = new HashMap<OverheadMode, IOverheadHandler>();
    
	/**
	 * Both stay null until their setters run, and the getters return them as stored.
	 */
	private static Map INITIAL_DEFAULT_SETTINGS;
	private static IndexedProperties INITIAL_AGENT_PROPERTIES;

    /**
     * Ten flag names that isUnchangeable matches exactly, with case significant.
     */
    public static final Set UNCHANGEABLE_FLAGS = new HashSet(Arrays.asList(new String[]{
        "SocketTracing", "FileSystemTracing", "UDPTracing", "NIOSocketSummaryTracing", 
        "NIOSelectorTracing", "NIOSocketTracing", "NIODatagramTracing", "NIODatagramSummaryTracing",
        "ThreadTracing", "AsyncFieldInjectionEnabled"
    }));
    
    public static final List<String> HTTP_BACKEND_TRACER_GROUPS = Arrays.asList( new String[] {
            "HTTPBackend",
            "ApacheHTTPClientBackendTracing",
            "HttpURLConnectionBackendTracing",
            "SpringHTTPClientBackend"
    });
    
    public static final Map<String, String> ABSOLUTE_LOW_MODE_PROPERTIES = new HashMap<String, String>();
    public static final Map<String, String> LOW_MODE_WITH_ONLY_FRONTEND_BACKEND_PROPERTIES = new HashMap<String, String>();
    public static final Map<String, String> DEFAULT_MODE_PROPERTIES = new HashMap<String, String>();
      
    private OverheadSettings(String[] forceOnList, String[] forceOfflist, IOverheadHandler overheadHandler) {
        this.forcedOnFeatures.addAll(Arrays.asList(forceOnList));
        this.forcedOffFeatures.addAll(Arrays.asList(forceOfflist));
        this.overheadHandler = overheadHandler;
    }
    
    public void addToForceOnList(String flag) {
        forcedOnFeatures.add(flag);
    }
    
    public void removeFromForceOnList(String flag) {
        forcedOnFeatures.remove(flag);
    }
    
    public void addToForceOffList(String flag) {
        forcedOffFeatures.add(flag);
    }

    public void removeFromForceOffList(String flag) {
        forcedOffFeatures.remove(flag);
    }

    public static OverheadSettings of(int overHeadLevelIndex) {
    	// For level 1 the force-on list is HTTPServletTracing, ServletFilterTracing and the four
    	// HTTP backend groups, six names in that order.
    	if(LOW_WITH_ONLY_FRONTEND_BACKEND == overHeadLevelIndex) {
    	    List forceOnList = new ArrayList();
    		forceOnList.add("HTTPServletTracing");
    		forceOnList.add("ServletFilterTracing");
    		forceOnList.addAll(HTTP_BACKEND_TRACER_GROUPS);
    		return new OverheadSettings((String[])forceOnList.toArray(new String[]{}), new String[]{}
            , overheadHandlers.get(overHeadLevelIndex));
    	}
    	else {
    		return new OverheadSettings(new String[]{}, new String[]{}
            , overheadHandlers.get(overHeadLevelIndex));
    	}
    }
    
    /**
     * Returns the live set rather than a copy, so a caller's changes alter this instance's
     * force-on flags.
     */
    public Set getForceOnList()
    {
        return forcedOnFeatures;
    }

    public static boolean isUnchangeable(String flagName)
    {
    	return UNCHANGEABLE_FLAGS.contains(flagName);
    }
    
    public static void registerOverheadHandler(OverheadMode overheadMode, IOverheadHandler handler)
    {
    	// A second registration for the same mode replaces the first.
    	overheadHandlers.put(overheadMode, handler);
    }
    
    public static IOverheadHandler getOverheadHandler(OverheadMode overheadMode)
    {
    	return overheadHandlers.get(overheadMode);
    }
    
    public static IOverheadHandler getOverheadHandler(String overheadLevel)
    {
    	// Matching ignores case, so "LOW" gives the LOW_WITH_ONLY_FRONTEND_BACKEND handler. A null
    	// or unknown name falls back to DEFAULT, and the result is null if no handler is
    	// registered for that mode.
    	if("Normal".equalsIgnoreCase(overheadLevel))
    	{
    		return overheadHandlers.get(OverheadMode.DEFAULT);
    	}
    	else if("None".equalsIgnoreCase(overheadLevel))
    	{
    		return overheadHandlers.get(OverheadMode.ABSOLUTE_LOW);
    	}
    	else if ("Low".equalsIgnoreCase(overheadLevel))
    	{
    		return overheadHandlers.get(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND);
    	}
    	return overheadHandlers.get(OverheadMode.DEFAULT);
    }
    
    public static Map getInitialTracerGroupSettings() {
      return INITIAL_DEFAULT_SETTINGS;
    }

    public static void setInitialTracerGroupSettings(Map initialTracerGroupSettings) {
    	INITIAL_DEFAULT_SETTINGS = initialTracerGroupSettings;
    }

    public static void setInitialAgentProperties(
    		IndexedProperties initialAgentProperties) {
    	INITIAL_AGENT_PROPERTIES = initialAgentProperties;
    }
    public static IndexedProperties getInitialAgentProperties() {
    	return INITIAL_AGENT_PROPERTIES;
    }
}
