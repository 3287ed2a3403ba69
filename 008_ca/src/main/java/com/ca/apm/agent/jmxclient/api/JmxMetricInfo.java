/*
 * Holds what to collect from one JMX server: a metric root, whitelist and blacklist pattern
 * strings, a force-discovery flag kept as a string, sync and polling intervals, an auto-config
 * flag, a set of config module paths, a dump directory and a thread list. Constructors given no
 * path set start from the shared default {"jvm", "memory"}, copied into a fresh insertion-ordered
 * set so later edits to one instance reach neither the default nor other instances. Module paths
 * can be replaced or appended after construction; only the array forms skip null and empty
 * entries. equals and hashCode look only at metric root, both pattern strings, the auto-config
 * flag and the two intervals.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * JmxMetricInfo represents monitor information of a single JMX Server.
 */
public class JmxMetricInfo {

    private final String metricRoot;
    private final String whiteListPatterns;
    private final String blackListPatterns;
    private final String forceDiscovery;
    private long configSyncInterval = 0;
    private boolean autoConfigEnabled = true;
    private final Set<String> configModulePaths;
    private String configDumpDirPath;
    private long pollingInterval = 0;
    /**
     * Starts empty; setConfigThreads stores the caller's list itself and getConfigThreads returns
     * that same list, so edits on either side are seen by both.
     */
    private List<String> configThreadsList = new ArrayList<String>();

    /**
     * Shared default module paths in the order jvm, memory; every constructor copies it rather
     * than keeping a reference.
     */
    private static Set<String> internalJmxModules =
            new LinkedHashSet<String>(Arrays.asList("jvm", "memory"));

    public JmxMetricInfo(String metricRoot, String whiteListPatterns, String blackListPatterns) {
        // Force discovery defaults to the string "false", which MixedConfigProvider reads through
        // Boolean.valueOf.
        this(metricRoot, whiteListPatterns, blackListPatterns, Boolean.FALSE.toString());
    }

    public JmxMetricInfo(String metricRoot, String whiteListPatterns, String blackListPatterns, String forceDiscovery) {
        this(metricRoot, whiteListPatterns, blackListPatterns, forceDiscovery, internalJmxModules);
    }

    public JmxMetricInfo(String metricRoot, String whiteListPatterns, String blackListPatterns, String forceDiscovery, Set<String> configFilePaths) {
        this.metricRoot = metricRoot;
        this.whiteListPatterns = whiteListPatterns;
        this.blackListPatterns = blackListPatterns;
        this.forceDiscovery = forceDiscovery;
        // The copy keeps insertion order and drops duplicates; a null set makes the LinkedHashSet
        // constructor throw NullPointerException.
        this.configModulePaths = new LinkedHashSet<String>(configFilePaths);
    }

    public String getMetricRoot() {
        return metricRoot;
    }

    public String getWhiteListPatterns() {
        return whiteListPatterns;
    }

    public String getForceDiscoveryEnabled() {
        return forceDiscovery;
    }

    public String getBlackListPatterns() {
        return blackListPatterns;
    }

    public long getConfigSyncInterval() {
        return configSyncInterval;
    }

    public void setConfigSyncInterval(long configSyncInterval) {
        this.configSyncInterval = configSyncInterval;
    }

    public String[] getConfigModulePaths() {
        // Returns a new array in insertion order, e.g. ["jvm", "memory"] for the default set.
        return configModulePaths.toArray(new String[0]);
    }

    public Set<String> getConfigModulePathsAsSet() {
        // The copy is a HashSet, so insertion order is not kept here, unlike getConfigModulePaths.
        return new HashSet<String>(configModulePaths);
    }

    public void setConfigModulePaths(Set<String> configModulePaths) {
        this.configModulePaths.clear();
        // The set form adds every element as given, including null or empty strings, which the
        // array form would skip.
        this.configModulePaths.addAll(configModulePaths);
    }

    public void setConfigModulePaths(String[] configModulePaths) {
        this.configModulePaths.clear();
        addConfigModulePaths(configModulePaths);
    }

    public void addConfigModulePaths(String[] configModulePaths) {
        // A null array throws NullPointerException; null and empty entries are skipped and
        // repeated paths are kept once by the set.
        for (String p : configModulePaths) {
            if (p != null) {
                if (!p.isEmpty()) {
                    this.configModulePaths.add(p);
                }
            }
        }
    }

    public String getConfigDumpDirPath() {
        return configDumpDirPath;
    }

    public void setConfigDumpDirPath(String configDumpDirPath) {
        this.configDumpDirPath = configDumpDirPath;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
    
    public void setConfigThreads(List<String> configThreads) {
        this.configThreadsList = configThreads;
    }

    public List<String> getConfigThreads() {
        return configThreadsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JmxMetricInfo other = (JmxMetricInfo) o;
        // forceDiscovery, module paths, dump directory and thread list are not compared, so two
        // infos differing only in those count as equal; the boxed comparisons act like plain == on
        // the primitives.
        return Objects.equals(this.getMetricRoot(), other.getMetricRoot()) &&
            Objects.equals(this.getWhiteListPatterns(), other.getWhiteListPatterns()) &&
            Objects.equals(this.getBlackListPatterns(), other.getBlackListPatterns()) &&
            Objects.equals(Boolean.valueOf(this.isAutoConfigEnabled()), Boolean.valueOf(other.isAutoConfigEnabled())) &&
            Objects.equals(Long.valueOf(this.getConfigSyncInterval()), Long.valueOf(other.getConfigSyncInterval())) &&
            Objects.equals(Long.valueOf(this.getPollingInterval()), Long.valueOf(other.getPollingInterval()))
        ;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal objects at equal hashes.
        return Objects.hash(metricRoot, whiteListPatterns, blackListPatterns, autoConfigEnabled, configSyncInterval, pollingInterval);
    }

    @Override
    public String toString() {
        // Module paths are printed under the label configFilePaths.
        return "{metricRoot: " + metricRoot + ", whiteListPatterns: " + whiteListPatterns
            + ", blackListPatterns: " + blackListPatterns
            +", configFilePaths: " + configModulePaths
            + "}";
    }

    /**
     * Returns true if auto config feature enabled. By default, the method
     * returns true.
     *
     * @return true if auto config feature enabled, false otherwise
     */
    public boolean isAutoConfigEnabled() {
        return autoConfigEnabled;
    }

    /**
     * Enables or disables auto config feature.
     *
     * @param autoConfigEnabled
     *            true to enable auto config, false otherwise
     * @see #isAutoConfigEnabled()
     */
    public void setAutoConfigEnabled(boolean autoConfigEnabled) {
        this.autoConfigEnabled = autoConfigEnabled;
    }

    private boolean isInternalModule(String moduleName) {
        // Exact, case-sensitive membership in the default set, so only "jvm" and "memory" count as
        // internal.
        return internalJmxModules.contains(moduleName);
    }
}
