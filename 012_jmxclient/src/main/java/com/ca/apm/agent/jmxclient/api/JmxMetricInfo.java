package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a metric subscription information including root metric name, white list and black list pattern
 *  which should be monitored
 */
public class JmxMetricInfo {
	private final String metricRoot;
    private final String whiteListPatterns;
    private final String blackListPatterns;
    private final String forceDiscovery;
    private long configSyncInterval = 0;
    private boolean autoConfigEnabled = true;

    private boolean isThreadMonitoringEnabled = true;

    /**
     * Defaults: profiling is off, stack depth is 10 and the interval is 1000.
     */
    private boolean isThreadProfilingEnabled = false;	// For choosing to profile or not
    private int maxStackDepth = 10;						// Default level
    private int profilingInterval = 1000;				// Default interval
    private List<String> threadNameIncludeList = new ArrayList<String> ();
    private List<String> threadNameExcludeList = new ArrayList<String> ();

	private final Set<String> configModulePaths;
	private String configDumpDirPath;
	private long pollingInterval = 0;
	private List<String> configThreadsList = new ArrayList<String>();
	
	/**
	 * A shared static default set, used by the constructors that take no module set.
	 */
	private static Set<String> internalJmxModules = new LinkedHashSet<String>(
			Arrays.asList("jvm", "memory"));
    
    /**
     * 
     * @param metricRoot Root metric name which will prefix all the metrics reported
     * @param whiteList Pattern of objects to be monitored
     * @param blackList Pattern of objects to be ignored
     */
    public JmxMetricInfo(String metricRoot, String whiteList, String blackList) {
    	// Discovery defaults to the string "false", not a boolean.
    	this(metricRoot, whiteList, blackList, Boolean.FALSE.toString());
    }
    
	public JmxMetricInfo(String metricRoot, String whiteList,
			String blackList, String forceDiscovery) {
		this(metricRoot, whiteList, blackList, forceDiscovery,
				internalJmxModules);
	}
    
	public JmxMetricInfo(String metricRoot, String whiteList,
			String blackList, String forceDiscovery, Set<String> modules) {
		super();
		this.metricRoot = metricRoot;
		this.whiteListPatterns = whiteList;
		this.blackListPatterns = blackList;
		this.forceDiscovery = forceDiscovery;
        // The modules are copied into a new insertion-ordered set, so later changes to the
        // caller's set or to the defaults do not affect this instance. A null set throws
        // NullPointerException.
        this.configModulePaths = new LinkedHashSet<String>(modules);
	}
    

    /**
     * @return Root metric name which will prefix all the metrics reported on this connection
     */
    public String getMetricRoot() {
        return metricRoot;
    }

    /**
     * @return Pattern of objects to be monitored on this connection
     */
    public String getWhiteListPatterns() {
    	return whiteListPatterns;
    }

    /**
     * @return If discovery is enabled or not
     */
	public String getForceDiscoveryEnabled() {
		return forceDiscovery;
	}

    /**
     * @return Pattern of objects to be ignored on this connection
     */
    public String getBlackListPatterns() {
        return blackListPatterns;
    }

    /**
     * @return Time interval between two configuration syncs
     */
	public long getConfigSyncInterval() {
		return configSyncInterval;
	}

	/**
	 * Set the time interval to be used for configuration syncs
	 */
    public void setConfigSyncInterval(long configSyncInterval) {
        this.configSyncInterval = configSyncInterval;
    }

	/**
	 * Paths to configuration files if explicit configuration is to be loaded
	 */
	public String[] getConfigModulePaths() {
		// The array follows insertion order. The set variant below returns an unordered HashSet
		// copy, and changes to it are not written back.
		return configModulePaths.toArray(new String[0]);
	}

    /**
     * @return Set of configuration file paths that are configured
     */
	public Set<String> getConfigModulePathsAsSet() {
		return new HashSet<String>(configModulePaths);
	}

    /**
     * Set configuration file paths which are used to create static set of beans for monitoring
     *
     * @param modulePaths set of config elements from which JMX calls should be generated and parsed
     */
	public void setConfigModulePaths(Set<String> modulePaths) {
		// Unlike addConfigModulePaths, this copies null and empty entries as well.
		configModulePaths.clear();
		configModulePaths.addAll(modulePaths);
	}

	/**
	 * Set configuration file paths which are used to create static set of beans
	 * for monitoring
	 * 
	 * @param modulePaths set of config elements from which JMX calls should be
	 *            generated and parsed
	 * @see com.ca.apm.agent.jmxclient.api.JmxMetricInfo#setConfigModulePaths(Set)
	 */
	public void setConfigModulePaths(String[] modulePaths) {
		configModulePaths.clear();
		addConfigModulePaths(modulePaths);
	}

    /**
     * Set configuration file paths which are used to create static set of beans for monitoring
     *
     * @param modulePaths set of config elements from which JMX calls should be generated and parsed
     * @see {@link com.ca.apm.agent.jmxclient.api.JmxMetricInfo#setConfigModulePaths(Set)}
     */
	public void addConfigModulePaths(String[] modulePaths) {
		// A null array throws NullPointerException. Null and empty entries are skipped, and
		// duplicates collapse into one.
		for (String p : modulePaths) {
			if (p != null && !p.isEmpty()) {
				configModulePaths.add(p);
			}
		}
	}

    /**
     * directory to which configuration dumps should be generated. By default, <em>temp</em> directory of underlying OS
     *
     * @return dump directory path
     */
	public String getConfigDumpDirPath() {
		return configDumpDirPath;
	}

	/**
	 * Configure directory to which configuration dumps should be generated. By
	 * default, <em>temp</em> directory of underlying OS
	 *
	 * @param configDumpDirPath Directory to which configurations can be dumped
	 */
	public void setConfigDumpDirPath(String configDumpDirPath) {
		this.configDumpDirPath = configDumpDirPath;
	}

    /**
     * @return Poll interval
     */
	public long getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * Set the polling interval
	 */
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	/**
	 * Set the threads that are to be configured
	 */
	public void setConfigThreads(List<String> config_threadsList) {
		// Stores the caller's list itself, and getConfigThreads returns that same list, so changes
		// through either are shared.
		this.configThreadsList = config_threadsList;
	}
	
	/**
	 * Lists all the Threads that are to be configured
	 */
	public List<String> getConfigThreads() {
		return this.configThreadsList;
	}
	

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JmxMetricInfo other = (JmxMetricInfo) o;

        // Compares only root, both patterns, auto-config, sync interval and polling interval,
        // which are the same fields hashCode uses. Module paths, forceDiscovery and the thread
        // settings do not affect equality.
        return Objects.equals(getMetricRoot(), other.getMetricRoot()) &&
                Objects.equals(getWhiteListPatterns(), other.getWhiteListPatterns()) &&
                Objects.equals(getBlackListPatterns(), other.getBlackListPatterns()) &&
                Objects.equals(isAutoConfigEnabled(), other.isAutoConfigEnabled()) &&
                Objects.equals(getConfigSyncInterval(), other.getConfigSyncInterval()) &&
                Objects.equals(getPollingInterval(), other.getPollingInterval());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(metricRoot, whiteListPatterns, blackListPatterns, autoConfigEnabled, configSyncInterval, pollingInterval);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "{" +
                "metricRoot: " + metricRoot +
                ", whiteListPatterns: " + whiteListPatterns +
                ", blackListPatterns: " + blackListPatterns +
                ", configFilePaths: " + configModulePaths +
                "}";
    }

    /**
     * @return {@code true} if automatic configuration of metrics should be done. Metrics as configured by user are always reported
     */
	public boolean isAutoConfigEnabled() {
		return autoConfigEnabled;
	}

	/**
	 * Set if automatic configuration of metrics is to be enabled
	 */
	public void setAutoConfigEnabled(boolean autoConfigEnabled) {
		this.autoConfigEnabled = autoConfigEnabled;
	}

	public void setThreadProfilingEnabled(boolean isThreadProfilingEnabled) {
		this.isThreadProfilingEnabled = isThreadProfilingEnabled;
	}

	public boolean isThreadProfilingEnabled() {
		return this.isThreadProfilingEnabled;
	}
	
	public void setMaxStackDepth(int maxStackDepth) {
		// Negative depths are clamped to 0, for example -5 becomes 0.
		if ( maxStackDepth < 0 ) {
			this.maxStackDepth = 0;
		} else {
			this.maxStackDepth = maxStackDepth;
		}
	}

	public int getMaxStackDepth() {
		return maxStackDepth;
	}
	
	public void setProfilingInterval(int profilingInterval) {
		// Intervals below 1 are raised to 1, for example 0 becomes 1.
		if ( profilingInterval < 1 ) {
			this.profilingInterval = 1;
		} else {
			this.profilingInterval = profilingInterval;
		}
	}

	public int getProfilingInterval() {
		return profilingInterval;
	}
	
	public void setThreadNameIncludeList(String includeList) {
		if ( includeList != null ) {
			// Comma-separated names become regex patterns with each '*' turned into ".*", for
			// example "http-*,main" gives "http-.*" and "main". Entries are not trimmed, other
			// regex characters pass through, and repeated calls append rather than replace.
			String[] tempList = includeList.split(",");
			for (String jt_Include : tempList) {
				threadNameIncludeList.add(jt_Include.replaceAll("\\*",".*"));
			}
		}
	}
	
	public List<String> getThreadNameIncludeList() {
		// Returns the live list, not a copy.
		return this.threadNameIncludeList;
	}
	
	public void setThreadNameExcludeList(String excludeList) {
		if ( excludeList != null ) { 
			// Same conversion as the include list: entries are appended, '*' becomes ".*", and no
			// trimming is done.
			String[] tempList = excludeList.split(",");
			for (String jt_Exclude : tempList) {
				threadNameExcludeList.add(jt_Exclude.replaceAll("\\*",".*"));
			}
		}
	}
	
	public List<String> getThreadNameExcludeList() {
		return this.threadNameExcludeList;
	}
	
	/**
	 * Whether the given module is one of the modules bundled in the jar
	 */
	private boolean isInternalModule(String module) {
		return internalJmxModules.contains(module);
	}
    
}
