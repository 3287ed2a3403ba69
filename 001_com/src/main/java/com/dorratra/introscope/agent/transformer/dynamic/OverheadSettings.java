/*
 * Describes what an overhead level forces on or off, as sets of tracer group names. It keeps a
 * static registry of handlers per OverheadMode and stores the agent's initial tracer group and
 * property settings. The static factory builds the force-on list for an int mode, and each
 * OverheadMode constant holds one instance built this way. It also maps the textual overhead level
 * property to a handler, treating unknown values as the default level.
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
	 * These int codes are the mode argument of the of method; mode 1 is the only one with extra
	 * entries.
	 */
	public static final int ABSOLUTE_LOW_MODE = 0;
	public static final int LOW_WITH_ONLY_FRONTEND_BACKEND = 1;
	public static final int DEFAULT_MODE = 2;
	
	/**
	 * Raw sets of tracer group names. The constructor copies its arrays into them, so duplicate
	 * names collapse into one entry.
	 */
	private Set forcedOnFeatures = new HashSet();
	private Set forcedOffFeatures = new HashSet();
	
	private IOverheadHandler overheadHandler = null;
	
	/**
	 * A static, unsynchronized registry in which a later registration for the same mode replaces
	 * the earlier one.
	 */
	private static Map<OverheadMode, IOverheadHandler> overheadHandlers = new HashMap<OverheadMode, IOverheadHandler>();
	
	/**
	 * This field stores the initial property settings when the agent starts, it is used to
	 * reset the properties when changing the agent overhead level from either
	 * "ABSOLUTE_LOW" or "LOW_WITH_ONLY_FRONTEND_BACKEND" back to "DEFAULT".
	 */
	private static Map INITIAL_DEFAULT_SETTINGS;	
	private static IndexedProperties INITIAL_AGENT_PROPERTIES;	
	
	/**
	 * isUnchangeable checks names against this set.
	 */
	public static final Set UNCHANGEABLE_FLAGS = new HashSet(
			Arrays.asList(
					new String[] {
							"SocketTracing",
							"FileSystemTracing",
							
							"UDPTracing",
							"NIOSocketSummaryTracing",
							"NIOSelectorTracing",
							"NIOSocketTracing",
							"NIODatagramTracing",
							"NIODatagramSummaryTracing",
							
							"ThreadTracing",			
							"AsyncFieldInjectionEnabled"}));
		
	/**
	 * All four of these names are added to the force-on list of the LOW_WITH_ONLY_FRONTEND_BACKEND
	 * mode.
	 */
	public static final List<String> HTTP_BACKEND_TRACER_GROUPS = Arrays.asList(new String[] {"HTTPBackend", "ApacheHTTPClientBackendTracing", "HttpURLConnectionBackendTracing", "SpringHTTPClientBackend"});
		
	public static final Map<String, String> ABSOLUTE_LOW_MODE_PROPERTIES = new HashMap<String, String>();
	public static final Map<String, String> LOW_MODE_WITH_ONLY_FRONTEND_BACKEND_PROPERTIES = new HashMap<String, String>();
	public static final Map<String, String> DEFAULT_MODE_PROPERTIES = new HashMap<String, String>();
	
	private OverheadSettings(String[] forcedOnFeatures, String[] forcedOffFeatures, IOverheadHandler overheadHandler) {
		this.forcedOnFeatures.addAll(Arrays.asList(forcedOnFeatures));
		this.forcedOffFeatures.addAll(Arrays.asList(forcedOffFeatures));
		this.overheadHandler = overheadHandler;
	}
	
	
	/**
	 * OverheadMode constants hold a single instance each, so these mutators change the settings
	 * that every user of that mode sees.
	 */
	public void addToForceOnList(String tracerGroup) {
		this.forcedOnFeatures.add(tracerGroup);
	}
	
	public void removeFromForceOnList(String tracerGroup) {
		this.forcedOnFeatures.remove(tracerGroup);
	}
	
	public void addToForceOffList(String tracerGroup) {
		this.forcedOffFeatures.add(tracerGroup);
	}
	
	public void removeFromForceOffList(String tracerGroup) {
		this.forcedOffFeatures.remove(tracerGroup);
	}
	

	/**
	 * Example: mode 1 yields SpringBootApplicationNaming, HTTPServletTracing, ServletFilterTracing
	 * and the four HTTP backend groups, 7 names in all. Modes 0 and 2 yield only
	 * SpringBootApplicationNaming. The force-off list always starts empty.
	 */
	public static OverheadSettings of(int mode) {		
		
		List forceOn = new ArrayList();
		// always forced on, whatever the mode
		forceOn.add("SpringBootApplicationNaming");
	    if (LOW_WITH_ONLY_FRONTEND_BACKEND == mode) {
			// add HTTP frontends
	    	forceOn.add("HTTPServletTracing");
	    	forceOn.add("ServletFilterTracing");
	    	//add HTTP backends
			forceOn.addAll(HTTP_BACKEND_TRACER_GROUPS);
		}
	    
		return new OverheadSettings((String[])forceOn.toArray(new String[0]), new String[0], overheadHandlers.get(mode));
	}
	
	/**
	 * Returns the live set rather than a copy, so callers can change this object's force-on list
	 * directly.
	 */
	public Set getForceOnList() {
		return this.forcedOnFeatures;
	}
	
	public static boolean isUnchangeable(String flag) {
		return UNCHANGEABLE_FLAGS.contains(flag);
	}
	
	public static void registerOverheadHandler(OverheadMode mode, IOverheadHandler handler) {
		overheadHandlers.put(mode, handler);
	}
	

	public static IOverheadHandler getOverheadHandler(OverheadMode mode) {
		return overheadHandlers.get(mode);
	}
	
	/**
	 * Matching ignores case, so NONE, none and None all select ABSOLUTE_LOW. A null value matches
	 * none of the branches and falls through to DEFAULT.
	 */
	public static IOverheadHandler getOverheadHandler(String overheadLevelPropertyValue) {
		if ("Normal".equalsIgnoreCase(overheadLevelPropertyValue)) {
			return overheadHandlers.get(OverheadMode.DEFAULT);
		} else if ("None".equalsIgnoreCase(overheadLevelPropertyValue)) {
			return overheadHandlers.get(OverheadMode.ABSOLUTE_LOW);
		} else if ("Low".equalsIgnoreCase(overheadLevelPropertyValue)) {
			return overheadHandlers.get(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND);
		} 
		
		// treat it as DEFAULT mode if a wrong value is configured for the overhead level property
		return overheadHandlers.get(OverheadMode.DEFAULT);
	}
	
	public static Map getInitialTracerGroupSettings() {
		return INITIAL_DEFAULT_SETTINGS;
	}
	
	public static void setInitialTracerGroupSettings(Map tracerGroups) {
		INITIAL_DEFAULT_SETTINGS = tracerGroups;
	}
	
	/**
	 * A static holder that is set once and read back later; getInitialAgentProperties returns null
	 * until this has been called.
	 */
	public static void setInitialAgentProperties(IndexedProperties initialProperties) {
		INITIAL_AGENT_PROPERTIES = initialProperties;
	}
	
	public static IndexedProperties getInitialAgentProperties() {
		return INITIAL_AGENT_PROPERTIES;
	}
}
