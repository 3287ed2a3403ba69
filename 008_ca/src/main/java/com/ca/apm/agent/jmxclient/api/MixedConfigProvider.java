package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MixedConfigProvider implements BeanConfiguration.ConfigProvider {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    private final BeanConfiguration.ConfigProvider customConfigProvider;
    private final QueryExp queryExp;
    private final Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap;

    public MixedConfigProvider(BeanConfiguration.ConfigProvider customConfigProvider) {
        // No server or node info here; the query defaults to ObjectName.WILDCARD and the per-bean
        // custom config map starts empty.
        this(null, null, ObjectName.WILDCARD, customConfigProvider, new HashMap<String, JmxCustomBeanConfig>());
    }

    public MixedConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, QueryExp queryExp, BeanConfiguration.ConfigProvider customConfigProvider, Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.queryExp = queryExp;
        this.customConfigProvider = customConfigProvider;
        this.customBeanConfigLowercaseMap = customBeanConfigLowercaseMap;
    }

    @Override
    public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
        // Boolean.valueOf is true only for "true" in any letter case; null or any other text
        // selects the query path.
        boolean forceDiscoveryEnabled = Boolean.valueOf(nodeInfo.getMetricInfo().getForceDiscoveryEnabled());
        if (!forceDiscoveryEnabled) {
            return getConfig(loadMBeans());
        } else {
            return getConfig(loadJBossMBeans());
        }

    }

    /**
     * Fills the custom provider's map in place: custom attribute entries win, missing attributes
     * get auto entries, and beans absent from it get a full auto set.
     */
    protected Map<ObjectName, Map<String,Set<BeanConfigElement>>> getConfig(Set<ObjectName> names) {

        LOGGER.logDebugMessage("Generating auto configuration");
        // An empty name set still returns the custom provider's config unchanged.
        if (names.size() == 0) {
            LOGGER.logDebugMessage("Auto Configuration Provider - No Mbeans found that match the query: " + queryExp);
        }

        Map<ObjectName, Map<String,Set<BeanConfigElement>>> configElements = customConfigProvider.getConfig();
        // One try covers the whole loop, so an exception on one bean, for example from
        // getMBeanInfo, ends processing there and returns the map as far as it got.
        try {
            for(ObjectName name : names) {
                LOGGER.logTraceMessage("Object name: " + name);
                Map<String,Set<BeanConfigElement>> atConfigMap = configElements.get(name);
                MBeanInfo beanInfo = server.getMBeanInfo(name);
                MBeanAttributeInfo[] atInfos = beanInfo.getAttributes();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.logTraceMessage("Attribute info: " + Arrays.toString(atInfos));
                }

                // The bean is already configured: only attributes with no entry yet get an auto
                // set, so custom entries are never overwritten.
                if(atConfigMap != null) {

                    for(MBeanAttributeInfo atInfo : atInfos) {

                        Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());
                        if(atConfigElements == null) {
                            // An attribute of an unsupported type gets an empty set rather than no
                            // entry.
                            atConfigMap.put(atInfo.getName(), createAutoConfigElementSet(name, atInfo));
                        }

                    }

                } else {

                    atConfigMap = new HashMap<String, Set<BeanConfigElement>>();

                    for(MBeanAttributeInfo atInfo : atInfos) {
                        atConfigMap.put(atInfo.getName(), createAutoConfigElementSet(name, atInfo));
                    }

                    // Lookup uses the lowercased canonical name, so keys in this map must be
                    // stored lowercase to match.
                    JmxCustomBeanConfig customBeanConfig = customBeanConfigLowercaseMap.
                        get(name.getCanonicalName().toLowerCase());

                    if (customBeanConfig != null) {
                        // Receives the fresh attribute map and the bean info before the map is
                        // stored, so its adjustments become part of the returned config.
                        customBeanConfig.getCustomConfig(name, atConfigMap, beanInfo);
                    }

                    configElements.put(name, atConfigMap);

                }
            }

        } catch (Exception e){
            LOGGER.logDebugMessage("Got exception while creating defult configuration for jmx server: " + nodeInfo.getHost(), e);
        }

        return configElements ;
    }

    protected Set<ObjectName> loadMBeans() {
        LOGGER.logDebugMessage( "Auto Configuration Provider - Querying jmx server " + nodeInfo.getHost() + " for: " + queryExp );
        // A null query returns an empty set without contacting the server.
        if (queryExp != null) {
            try {
                // A null ObjectName pattern matches all names, so the query expression alone does
                // the filtering.
                Set<ObjectName> beans = server.queryNames(null, queryExp);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.logDebugMessage("Auto Configuration Provider Query result: ");
                }
                // The loop only logs; it does not filter the result.
                for(ObjectName n : beans) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.logDebugMessage(n.toString());
                    }
                }

                return beans;
            } catch (Throwable e) {
                LOGGER.logDebugMessage("Got exception while loading beans", e);
            }
        }

        return Collections.emptySet();
    }

    protected Set<ObjectName> loadJBossMBeans() {
        LOGGER.logDebugMessage( "Auto Configuration Provider - Querying JBoss jmx server " + nodeInfo.getHost() );
        Set<ObjectName> result = new HashSet<>();

            try {
                // Both arguments null return every registered bean name, which the regexes below
                // then filter.
                Set<ObjectName> beans = server.queryNames(null, null);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.logDebugMessage("JBoss Auto Configuration Provider Query result: ");
                }

                String whiteListPatterns = nodeInfo.getMetricInfo().getWhiteListPatterns();
                List<String> whiteListFilter = Utils.getObjectNameRegex(whiteListPatterns);

                String blackListPatterns = nodeInfo.getMetricInfo().getBlackListPatterns();
                List<String> blackListFilter = Utils.getObjectNameRegex(blackListPatterns);

                for(ObjectName n : beans) {
                    String oname = n.toString();

                    // A bean is added when any whitelist regex matches its full name string;
                    // matches() needs the whole string, not a substring.
                    for (String filter : whiteListFilter) {
                        Pattern pattern = Pattern.compile(filter);
                        Matcher matcher = pattern.matcher(oname);
                        boolean matches = matcher.matches();
                        if (matches) {
                            result.add(n);
                        }
                    }

                    // The blacklist runs after the whitelist for the same bean, so a name matching
                    // both is removed and the blacklist wins.
                    for (String filter : blackListFilter) {
                        Pattern pattern = Pattern.compile(filter);
                        Matcher matcher = pattern.matcher(oname);
                        boolean matches = matcher.matches();
                        if (matches) {
                            result.remove(n);
                        }
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.logDebugMessage(n.toString());
                    }
                }

                return result;
            } catch (Throwable e) {
                LOGGER.logDebugMessage("Got exception while loading beans", e);
            }

        return Collections.emptySet();
    }

    private Set<BeanConfigElement> createAutoConfigElementSet(ObjectName name, MBeanAttributeInfo atInfo) {

        // Holds at most one element; unsupported attribute types leave it empty.
        Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();

        BeanConfigElement element = createAutoConfigElement(name, atInfo);
        if(element != null) {
            elements.add(element);
        }

        return elements;
    }

    private BeanConfigElement createAutoConfigElement(ObjectName name, MBeanAttributeInfo atInfo) {

        String type = atInfo.getType();
        // Looked up by the attribute's declared type name; a type with no entry gives null and
        // therefore no element.
        BeanConfiguration.AttributeValueType attValueType = BeanConfiguration.SUPPORTED_VALUE_TYPES.get(type);

        if (attValueType != null) {

            // Element is keyed by the bean's canonical name and attribute name; its metric name
            // uses the configured default format and its metric type is the enum name of the value
            // type's default metric type.
            BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), atInfo.getName());
            element.setMetricName(Configuration.getDefaultMetricFormat());
            element.setMetricType(attValueType
                .getDefaultMetricType()
                .name()
            );

            return element;
        }

        return null;
    }

}
