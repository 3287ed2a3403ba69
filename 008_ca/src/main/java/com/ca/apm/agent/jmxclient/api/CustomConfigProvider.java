/*
 * Maps the MBeans found on one JMX server to the file-based configuration elements that target
 * them. The constructor reads the module files once to build a query expression from their object
 * names, and loadMBeans runs that query against the server. getConfig then reads the module files
 * again and, for each element, filters the queried names down to the beans that the element's
 * object name matches. The result is keyed first by ObjectName and then by attribute or operation
 * name. A failed query yields an empty bean set, and so an empty configuration rather than an
 * exception.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Provider of custom configuration created based on jmx monitoring configuration from file.
 * This provider searches known jmx servers for Mbeans matching the custom configured path (Object name).
 */
public class CustomConfigProvider implements BeanConfiguration.ConfigProvider {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    /**
     * Module names or paths handed to ConfigurationReader. They are read in the constructor and
     * again on every getConfig call, so file changes affect matching but not the query built here.
     */
    private final String[] paths;
    /**
     * Built once from the element object names after the regex handling in Utils. When it is null,
     * loadMBeans runs no query and returns no beans.
     */
    private final QueryExp queryExp;

    public CustomConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, String[] paths) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.paths = paths;
        this.queryExp = Utils.jmxQueryExp(Utils.handleRegexInYML(ConfigurationReader.readModuleConfig(paths)));
    }

    @Override
    public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
        // Queries the server first and then matches against the names it returns, so each call
        // reflects the beans registered at that moment.
        return getConfig(loadMBeans());
    }

    /**
     * Builds, for each matched bean, a case-insensitive map from attribute or operation name to
     * the elements that target it. An element with a malformed object name is logged and skipped.
     * Any other exception is logged and stops the whole build. Whatever was collected up to that
     * point is returned.
     */
    protected Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig(Set<ObjectName> names) {
        Map<ObjectName, Map<String, Set<BeanConfigElement>>> objectMap = new HashMap<>();

        try {
            Set<BeanConfigElement> config = ConfigurationReader.readModuleConfig(paths);
            LOGGER.logDebugMessage("File based custom configuration: " + config);
            if (!config.isEmpty()) {
                // sort by object by ignoring case to get proper iteration order
                Set<ObjectName> ciNames = new TreeSet<>(new Comparator<ObjectName>() {
                    @Override
                    public int compare(ObjectName o1, ObjectName o2) {
                        // The identity check short-circuits. Otherwise, names that differ only in
                        // case compare as equal, so the TreeSet keeps only the first of them that
                        // addAll inserts.
                        if (o1 == o2) {
                            return 0;
                        }
                        return o1.getCanonicalName().compareToIgnoreCase(o2.getCanonicalName());
                    }
                });
                ciNames.addAll(names);
                for (BeanConfigElement ce : config) {
                    Set<ObjectName> objects;
                    try {
                        // Each element is matched on its own, so one bean can collect elements
                        // from several modules and one element can apply to many beans.
                        objects = getMatchingBeans(ce.getObjectName(), ciNames);
                    } catch (MalformedObjectNameException e) {
                        LOGGER.logDebugMessage("Skipping custom configuration element with invalid object name: " + ce.getObjectName(), e);
                        continue;
                    }
                    for (ObjectName object : objects) {
                        Map<String, Set<BeanConfigElement>> atMap = objectMap.get(object);
                        if (atMap == null) {
                            // Keys that differ only in case share one entry.
                            atMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                            objectMap.put(object, atMap);
                        }

                        // attributes
                        String atName = ce.getAttribute();
                        // An element may carry both an attribute and an operation name, and it is
                        // then filed under both keys.
                        if (atName != null) {
                            Set<BeanConfigElement> atConfigElements = atMap.get(atName);
                            if (atConfigElements == null) {
                                atConfigElements = new HashSet<>();
                                atMap.put(atName, atConfigElements);
                            }
                            atConfigElements.add(ce);
                        }

                        // operations
                        String opName = ce.getOperationName();
                        if (opName != null) {
                            // Operations use the same map as attributes, so an operation and an
                            // attribute with the same name, ignoring case, land in one set.
                            Set<BeanConfigElement> opConfigElements = atMap.get(opName);
                            if (opConfigElements == null) {
                                opConfigElements = new HashSet<>();
                                atMap.put(opName, opConfigElements);
                            }
                            opConfigElements.add(ce);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.logDebugMessage("Got exception while creating custom configuration for jmx server: " + nodeInfo.getHost(), e);
        }
        return objectMap;
    }

    /**
     * Starts from every candidate name and lets Utils.filterBeans narrow the set in place, once
     * for each entry of the map that Utils.getAttributeMap derives from the configured name. Each
     * pass is also given the configured domain, so a name yielding two entries runs two filtering
     * passes over the same set.
     */
    protected Set<ObjectName> getMatchingBeans(String objNameString, Set<ObjectName> names) throws MalformedObjectNameException {
        Set<ObjectName> matching = new HashSet<>();
        // Bad syntax throws MalformedObjectNameException, which getConfig catches to skip just
        // this element.
        ObjectName objName = ObjectName.getInstance(objNameString);
        matching.addAll(names);
        Map<String, String> attributeMap = Utils.getAttributeMap(objName.toString());

        for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
            Utils.filterBeans(entry.getKey(), entry.getValue(), matching, Utils.getDomainName(objName.toString()));
        }
        return matching;
    }

    /**
     * A null name pattern lets the query expression alone select beans across all domains. Any
     * Throwable, including a lost connection, is logged and turned into an empty set.
     */
    protected Set<ObjectName> loadMBeans() {
        LOGGER.logDebugMessage("Custom Configuration Provider - Querying jmx server " + nodeInfo.getHost() + " for: " + queryExp);
        if (queryExp != null) {
            try {
                Set<ObjectName> beans = server.queryNames(null, queryExp);
                // The header line is logged at debug level, but each bean name only at trace
                // level.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.logDebugMessage("Custom Configuration Provider Query result: ");
                    for (ObjectName bean : beans) {
                        LOGGER.logTraceMessage(bean.toString());
                    }
                }
                return beans;
            } catch (Throwable e) {
                LOGGER.logDebugMessage("Got exception while loading beans", e);
            }
        }
        return Collections.emptySet();
    }
}
