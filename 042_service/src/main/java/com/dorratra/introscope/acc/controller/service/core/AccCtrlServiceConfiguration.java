/*
 * Static configuration hub for the controller service. A static initializer binds the agent and a
 * logger. Each getter reads agent properties on every call and falls back to a default when the
 * key is absent. init registers two hot-reloadable properties with the agent's configuration
 * manager and records them so tearDown can unregister them. The URL property's setter stores the
 * parsed endpoint and restarts the service given to setService when the endpoint changes.
 * getPrefixedProperties turns a dotted key prefix into a standalone property set.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.utils.Utils;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccCtrlServiceConfiguration {

    private static final Module MODULE = new Module("AccControllerManagementService");
    /**
     * Holds the properties registered by init, so tearDown removes exactly those; copy-on-write
     * keeps iteration in tearDown undisturbed by concurrent adds.
     */
    private static final Set<ConfigurationProperty> CONFIG_PROPERTIES = new CopyOnWriteArraySet<>();

    // no-op logging until the agent is available
    private static volatile Logger.ILoggingHandler logger = new Logger.NoOpLoggingHandler();

    /**
     * Stays null if the agent cannot be obtained during class initialization.
     */
    private static volatile IAgent agent = null;
    private static volatile ServerEndPoint configServerEndPoint;
    /**
     * Set by setService; while it is null, URL changes only update the stored endpoint and trigger
     * no restart.
     */
    private static volatile BaseControllerService service;

    static {
        try {
            // The logger is built only after the agent is obtained, so on failure both fields keep
            // their initial values and logging stays a no-op.
            agent = AgentShim.getAgent();
            logger = new Logger.LoggingHandler(MODULE, agent);
        } catch (AgentNotAvailableException e) {
            AgentShim.handleError("Error while getting Agent instance for ACC controller service configuration", e);
        }
    }

    public static void init() {
        initializeConfigServerUrl(agent);
        initializeWatcherInterval(agent);
    }

    public static void tearDown() {
        // Each registered property is removed from the manager, then the set is cleared so a later
        // init starts empty.
        for (ConfigurationProperty p : CONFIG_PROPERTIES) {
            agent.IAgent_getConfigurationManager().remove(p);
        }
        CONFIG_PROPERTIES.clear();
    }

    private static void initializeConfigServerUrl(final IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

        ConfigurationProperty p = new ConfigurationProperty("introscope.agent.acc.controller.configurationServer.url", "", "url of ACC configuration server", "",
                true, false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {
                    @Override
                    public void set(Object newValue) {
                        // Unparsable text yields null instead of throwing, so a bad value is
                        // logged and the previous endpoint is kept.
                        ServerEndPoint endPoint = validateAndGet((String) newValue);

                        if (endPoint == null) {
                            logger.logWarningMessage("Ignoring invalid value '" + newValue + "' for property '" + getName() + "'");
                        // set the new server URL
                        } else {
                            setConfigServerEndPoint(endPoint);

                            // A restart happens only when a service is registered and its current
                            // endpoint differs; setting the same URL again stores it without
                            // restarting.
                            if (service != null && !service.getServerEndPoint().equals(endPoint)) {
                                // if the service has been started, notify about configuration change request
                                logger.logDebugMessage("Noticed change in ACC configuration server url. Requesting controller service to connect at " + endPoint);
                                service.restart(agent);
                            }
                        }
                    }

                    private ServerEndPoint validateAndGet(String url) {
                        try {
                            return ServerEndPoint.parse(url);
                        } catch (Exception e) {
                            // Parse errors are logged only at debug level; the caller logs the
                            // warning that names the rejected value.
                            logger.logDebugMessage(e.getMessage(), e);
                            return null;
                        }
                    }
                };

        configManager.add(p, true);
        CONFIG_PROPERTIES.add(p);
    }

    private static void initializeWatcherInterval(final IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

        ConfigurationProperty p = new LongConfigurationProperty("introscope.agent.acc.controller.watcher.interval",
                300000L, "", "", false, false,
                agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {
            @Override
            public boolean validate(Object value) {
                if (value instanceof Long) {
                    // The interval must exceed the estimated controller start time. With the
                    // defaults, 300000 > 60000 passes, while a value of 30000 would be rejected.
                    return ((Long) value) > getEstimatedTimeToStartController();
                } else {
                    // Values that are not Long pass this check unexamined.
                    return true;
                }
            }
        };

        configManager.add(p, true);
        CONFIG_PROPERTIES.add(p);
    }

    public static boolean shouldStartControllerProcess() {
        // Launching is enabled unless the property is explicitly false.
        return agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.start.enabled", true);
    }

    public static boolean shouldOutliveAgentProcess() {
        // Defaults to false, because the stop property defaults to true.
        return !shouldStopControllerProcess();
    }

    public static boolean shouldStopControllerProcess() {
        return agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.stop.enabled", true);
    }

    public static long getWatcherInterval() {
        return agent.IAgent_getIndexedProperties().getLongProperty("introscope.agent.acc.controller.watcher.interval",
                300000L);

    }

    public static boolean shouldStopWatcherAfterControllerLaunch() {
        return agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.watcher.stopAfterControllerLaunch",
                true);
    }

    public static long getEstimatedTimeToStartController() {
        return agent.IAgent_getIndexedProperties().getLongProperty("introscope.agent.acc.controller.estimated.start.duration",
                60000L);

    }

    public static ServerEndPoint getConfigServerEndPoint() {
        return configServerEndPoint;
    }

    public static void setConfigServerEndPoint(ServerEndPoint configServer) {
        configServerEndPoint = configServer;
    }

    /**
     * Returned as a string, while getControllerPort reads an int with the same default from a
     * different key.
     */
    public static String getAgentDiscoveryPort() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.agentDiscovery.port", String.valueOf(51914));
    }

    public static int getControllerPort() {
        return agent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.acc.port", 51914);
    }

    public static String getControllerRequestPollInterval() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.request.poll.interval", String.valueOf(10));
    }

    public static String getLoggingFile() {
        // Returned as configured; the placeholder in the default is not expanded here.
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.logging.file", "${introscope.agent.logs.dir}/apmccctrl.log");
    }

    public static String getLoggingLevel() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.logging.level.com.ca.apm", "INFO");
    }

    public static String getLoggingMaxFileSize() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.logging.maxFileSize", "2MB");
    }

    public static String getLoggingMaxBackup() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.logging.maxBackupIndex", "4");
    }

    public static String getConfigserverToken() {
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.configurationServer.token", "defaultToken");
    }

    public static String getHeapSetting() {
        String defaultValue = "-Xmx64m";
        // Trimmed first, so leading or trailing spaces do not create empty tokens.
        String settings = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.acc.controller.heap.settings", defaultValue).trim();

        // Every space-separated token must start with -X or -x, or the whole value falls back to
        // the default. For example, '-Xmx128m -Xms32m' is kept, while '-Xmx128m -Dfoo=1' becomes
        // '-Xmx64m'. A double space or an empty value also yields the default, because splitting
        // produces an empty token.
        for (String s : settings.split(" ")) {
            if (!s.startsWith("-X") && !s.startsWith("-x")) {
                settings = defaultValue;
                break;
            }
        }

        return settings;
    }

    public static boolean shouldMonitorControllerPeformance() {
        // From here on, properties are read through getIndexedProperties, which returns the same
        // agent properties as the direct calls above.
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.monitoring.enabled", false);
    }

    public static boolean isDebuggingEnabled() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.debugging.enabled", false);
    }

    public static String getTrustStore() {
        return getIndexedProperties().getProperty("com.ca.apm.acc.controller.certificate.trustStore");
    }

    public static String getTrustStorePassword() {
        return getIndexedProperties().getProperty("com.ca.apm.acc.controller.certificate.trustStore.password");
    }

    public static boolean shouldSkipEnvVariableFiltering() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.service.skipEnvVarFilter",
                false);
    }

    public static boolean shouldConsumeOutput() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.service.shouldConsumeOutputStreamInThread", false);
    }

    public static boolean shouldLogOutput() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.service.shouldLogOutputStream", false);
    }

    public static LaunchLock getLaunchLock() {
        boolean lock = getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.service.exclusiveLock.enabled", true);

        // When locking is disabled, an anonymous lock is returned whose tryLock always succeeds
        // and whose release does nothing, so callers use the same code path either way.
        return lock ? new LaunchLock(Utils.getExtHomePath()) : new LaunchLock("") {
            @Override
            public boolean tryLock() {
                // no-op
                return true;
            }

            @Override
            public void release() {
                // no-op
            }
        };
    }

    public static boolean isOSUnix() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.os.unix", false);
    }

    public static boolean isOSWindows() {
        return getIndexedProperties().getBooleanProperty("introscope.agent.acc.controller.os.windows", false);
    }

    public static boolean isOrphanProcessWatcherEnabled() {
        return getIndexedProperties().getBooleanProperty("acc.controller.parent.process.watcher.task.enabled", AccCtrlServiceProperties.PARENT_PROCESS_WATCHER_ENABLED_PROPERTY_DEFAULT_VALUE);
    }

    /**
     * Uses a different key from the watcher interval, although both default to 300000.
     */
    public static long getOrphanProcessWatcherInterval() {
        return getIndexedProperties().getLongProperty("acc.controller.parent.process.watcher.interval", 300000L);
    }

    public static Map<String, String> getControllerProcessEnvVars() {
        // Keys under acc.controller.process.environment. arrive with that prefix removed; for
        // example, acc.controller.process.environment.FOO becomes FOO.
        IndexedProperties prefixedProperties = getPrefixedProperties("acc.controller.process.environment");
        Set<Object> ownKeySet = prefixedProperties.ownKeySet();

        // TreeMap keeps the variables sorted by name.
        Map<String, String> result = new TreeMap<>();

        for (Object keyObj : ownKeySet) {
            String key = (String) keyObj;
            result.put(key, prefixedProperties.getProperty(key));
        }

        return result;
    }

    public static Logger.ILoggingHandler getLogger() {
        return logger;
    }

    public static void setService(BaseControllerService service) {
        AccCtrlServiceConfiguration.service = service;
    }

    public static IAgent getAgent() {
        return agent;
    }

    public static IndexedProperties getIndexedProperties() {
        return agent.IAgent_getIndexedProperties();
    }

    public static IndexedProperties getPrefixedProperties(String prefix) {
        return getPrefixedProperties(prefix, getIndexedProperties());
    }

    static IndexedProperties getPrefixedProperties(String prefix, final IndexedProperties indexedProperties) {
        // A trailing dot is added when missing, so 'a.b' matches 'a.b.c' but not 'a.bc'.
        if (!prefix.endsWith(".")) {
            prefix += '.';
        }

        // Edits are made on the instance returned by newInstance, and each value and source is
        // read from it before its key is rewritten.
        IndexedProperties filteredProperties = IndexedProperties.newInstance(indexedProperties);
        int prefixLength = prefix.length();

        // Each visited key is removed after any shortened copy is stored, so keys without the
        // prefix are dropped and matching ones remain only under their short names.
        for (String key : indexedProperties.getAllKeys()) {
            if (key.startsWith(prefix)) {
                String val = filteredProperties.getProperty(key);
                String source = filteredProperties.getPropertySource(key);
                String withoutPrefix = key.substring(prefixLength);
                // The value keeps its original source under the shortened key.
                filteredProperties.put(withoutPrefix, val, source);
            }

            // remove old key
            filteredProperties.remove(key);
        }

        return filteredProperties;
    }

}
