/*
 * Builds and keeps current the set of MBean pollers for one JMX server connection. A config
 * provider yields, for each ObjectName, a map from attribute or operation name to config elements.
 * When auto config is enabled it is a mixed provider that combines auto-discovery with custom
 * config; otherwise it is custom config alone. A rebuild reads each bean's MBeanInfo, probes
 * attributes and operations, and turns matching elements into subscribers that wrap metric
 * listeners, then groups them into one JmxBeanPoller per bean. getPollersForServerNode starts the
 * first build and can schedule periodic rebuilds (hard sync) and count-triggered rebuilds (soft
 * sync). The poller set is swapped under configUpdateLock, and close() stops the current set under
 * the same lock.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.ca.apm.agent.jmxclient.metrics.MultiValueAdaptor;
import com.ca.apm.agent.jmxclient.metrics.ValueAdder;
import com.ca.apm.agent.jmxclient.metrics.ValueMultiplier;
import com.ca.apm.agent.jmxclient.springboot.actuator.ActuatorAdapter;
import com.ca.apm.agent.jmxclient.springboot.actuator.MetricsBeanConfig;
import com.ca.apm.agent.jmxclient.springboot.actuator.WebsphereBeanConfig;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * It is responsible for creating all MBean pollers for a JMX node.
 */

public class BeanConfiguration {
    
    /**
     * Maps an attribute's JMX type to a class that listener factories check with isSupportedType,
     * plus a default metric type.
     */
    public static enum AttributeValueType {
        LONG (Long.class, MetricType.COUNTER),
        INTEGER(Integer.class, MetricType.COUNTER), 
        FLOAT(Integer.class, MetricType.COUNTER),
        DOUBLE(Integer.class, MetricType.COUNTER),
        STRING(String.class, MetricType.STRING),
        BOOLEAN(Boolean.class, MetricType.BOOLEAN);
        
        private Class<?> valueType;
        private MetricType defaultMetricType;
        
        /**
         * Leaves defaultMetricType null; every constant declared above uses the two-argument
         * constructor instead.
         */
        private AttributeValueType(Class<?> valueType) {
            this.valueType = valueType;
        }
        
        private AttributeValueType(Class<?> valueType, MetricType metricType) {
            this.valueType = valueType;
            this.defaultMetricType = metricType;
        }

        public Class<?> getValueTypeClass() {
            return valueType;
        }

        public MetricType getDefaultMetricType() {
            return defaultMetricType;
        }

    }
    
    /**
     * A null inner map for a bean makes createSubscribersMap keep the bean with an empty
     * subscriber list.
     */
    static interface ConfigProvider {
        Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig();
    }
    
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    private final TaskExecutor taskExecutor;
    private final ConfigProvider configProvider;
    /**
     * Holds the whole current poller set and is replaced, never mutated in place, so readers see
     * either the old or the new set.
     */
    private final AtomicReference<Set<JmxBeanPoller>> nodePollersRef = new AtomicReference<Set<JmxBeanPoller>>();
    /**
     * Set only after scheduling succeeds, so an exception during setup lets a later call try
     * again.
     */
    private final AtomicBoolean submittedConfigTask = new AtomicBoolean();
    private final JmxMetricNameFormatter formatter;
    /**
     * MBean count taken after the last rebuild; soft sync compares the live count with this
     * baseline, and it is -1 when the fetch failed.
     */
    public final AtomicInteger beanCount = new AtomicInteger();
    /**
     * Filled in getPollersForServerNode and cancelled and emptied in close().
     */
    private final Set<ScheduledFuture<?>> futures = new HashSet<>();
    /**
     * Subscribers cached by formatted metric name; the first element that produces a name wins,
     * and a rebuild returns that same subscriber instance for the name.
     */
    private Map<String, JmxAttributeOperationSubscriber> metricMap = new ConcurrentHashMap<String, JmxAttributeOperationSubscriber>();
    /**
     * Serializes installing a new poller set with close(), so close() stops whichever set is
     * installed when it gets the lock.
     */
    private final Lock configUpdateLock = new ReentrantLock();
    private final AtomicBoolean isClosed = new AtomicBoolean();
    /**
     * Keys are the strings MBeanAttributeInfo.getType() returns, both primitive names and class
     * names; a type absent here yields null, which the listener builders treat as unsupported
     * unless a value transformer is set.
     */
    public static final Map<String, AttributeValueType> SUPPORTED_VALUE_TYPES = new HashMap<String, BeanConfiguration.AttributeValueType>();
    /**
     * Keys are lower-case object names. Each instance holds its own node's configs.
     */
    private final Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap = new HashMap<>();
    /**
     * Per instance rather than static because it needs this node's task executor and polling
     * interval.
     */
    public final ListenerFactoriesRepo.MetricValueListenerFactory<Number> integerPercentageFactory;
    
    static {
        // For example, an attribute typed "long" and one typed "java.lang.Long" both resolve to
        // LONG and so to Long.class for the support check.
        SUPPORTED_VALUE_TYPES.put("long", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put(Long.class.getName(), AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("int", AttributeValueType.INTEGER);
        SUPPORTED_VALUE_TYPES.put("float", AttributeValueType.INTEGER);

        SUPPORTED_VALUE_TYPES.put(Integer.class.getName(), AttributeValueType.INTEGER);
        SUPPORTED_VALUE_TYPES.put("double", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put(Number.class.getName(), AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put(String.class.getName(), AttributeValueType.STRING);
        SUPPORTED_VALUE_TYPES.put(Boolean.class.getName(), AttributeValueType.BOOLEAN);
        // Object and Number attributes are mapped to LONG so that generically typed numeric
        // attributes still pass the Long support check.
        SUPPORTED_VALUE_TYPES.put(Object.class.getName(), AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put(Double.class.getName(), AttributeValueType.DOUBLE);
    }
    
    /**
     * 
     * @param blackListedBeans bean names that should be blacklisted from auto-discovery
     */
    public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, Set<ObjectName> blackListedBeans, TaskExecutor taskExecutor) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.taskExecutor = taskExecutor;
        this.formatter = new BasicJmxMetricNameFormatter(nodeInfo);
        // Starts as an empty set so getPollersForServerNode can call size() without a null check.
        nodePollersRef.set(Collections.<JmxBeanPoller>emptySet());
        final JmxMetricInfo metricInfo = nodeInfo.getMetricInfo();
        final boolean autoConfigEnabled = metricInfo.isAutoConfigEnabled();
        final CustomConfigProvider customConfig = new CustomConfigProvider(server, nodeInfo, metricInfo.getConfigModulePaths());
        // Reads the remote JVM's correlation property before the providers are built; a failure is
        // only logged.
        addJmxCorIdToVertex();
        if (autoConfigEnabled) {
            // The query combines the configured white and black patterns with the caller's
            // blacklisted beans.
            final QueryExp queryExp = Utils.jmxQueryExp(metricInfo.getWhiteListPatterns(), metricInfo.getBlackListPatterns(), blackListedBeans);
            // customBeanConfigLowercaseMap is still empty at this point; it is filled further down
            // in this constructor.
            this.configProvider = new MixedConfigProvider(server, nodeInfo, queryExp, customConfig, customBeanConfigLowercaseMap);
        } else {
            this.configProvider = customConfig;
        }
        
        // These configs are bound to this instance's own server.
        final MetricsBeanConfig customBeanConfig = new MetricsBeanConfig(server, nodeInfo, this);
		// Keys must be lower-case; one MetricsBeanConfig instance serves all three Spring Boot
		// endpoint names.
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=metrics,type=endpoint",customBeanConfig);
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=metricsendpoint,type=endpoint",customBeanConfig);
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=dumpendpoint,type=endpoint",customBeanConfig);
		customBeanConfigLowercaseMap.put("websphere:feature=kernel,name=serverendpointcontrol", new WebsphereBeanConfig(server));//websphere
        
        // Uses this node's polling interval in milliseconds.
        integerPercentageFactory = new ListenerFactoriesRepo.IntegerPercentageMetricFactory<Number>(Number.class, taskExecutor, Configuration.getPollingIntervalMillis(nodeInfo));
    }
    
    /**
     * Same as the main constructor, but with no extra beans excluded from discovery.
     */
    public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, TaskExecutor taskExecutor) {
        this(server, nodeInfo, Collections.<ObjectName>emptySet(), taskExecutor);
    }
    
    /**
     * Returns the installed set at once when it is non-empty. Otherwise, on the first call (or
     * after a failed setup), it builds the rebuild task and runs or schedules it, and it may also
     * schedule soft sync. Without hard sync the build runs on the caller's thread, so the returned
     * set already reflects it. With hard sync the first run is on the executor, so this call may
     * still return the empty set. Once setup has succeeded, later calls that find an empty set
     * just return it.
     */
    public Set<JmxBeanPoller> getPollersForServerNode() {
        Set<JmxBeanPoller> pollers = nodePollersRef.get();
        if (pollers.size() > 0) {
            return pollers;
        }
        if (!submittedConfigTask.get()) {
            try {
                final Runnable configTask = new Runnable() {
                    
                    @Override
                    public void run() {
                        // A task queued before close() exits here without touching the pollers.
                        if (isClosed.get()) {
                            return;
                        }
                        // Captured before the lock so the difference below covers exactly this
                        // swap.
                        final Set<JmxBeanPoller> prevPollers = nodePollersRef.get();
                        configUpdateLock.lock();
                        try {
                            // Checked again under the lock: if close() took the lock first, no new
                            // pollers are installed after it stopped the old ones.
                            if (!isClosed.get()) {
                                nodePollersRef.set(createJmxBeanPollers());
                            }
                        }
                        finally {
                            configUpdateLock.unlock();
                        }
                        // Refreshes the soft-sync baseline after every rebuild, outside the lock.
                        beanCount.set(getMbeanCount());
                        // The first set is treated as the pollers present before but absent now;
                        // which pollers count as the same depends on JmxBeanPoller equality.
                        final Set[] diffSets = Utils.getDifferenceAsPairOfSets(prevPollers, nodePollersRef.get());
                        final Set<JmxBeanPoller> removed = diffSets[0];
                        if (!removed.isEmpty()) {
                            LOGGER.logDebugMessage("JMX Configuration Reset. Stopping invalid pollers.");
                            for(JmxBeanPoller poller : removed) {
                                poller.onStop();
                            }
                            return;
                        }
                    }
                };
                // Hard sync runs the rebuild at once (delay 0) and then every period seconds on
                // the executor.
                if (Configuration.isHardSyncEnabled()) {
                    final long period = Configuration.getHardSyncInterval(nodeInfo);
                    futures.add(taskExecutor.scheduleAtFixedRate(configTask, 0L, period, TimeUnit.SECONDS));
                } else {
                    // Without hard sync there is a single synchronous build.
                    configTask.run();
                }
                
                // Soft sync only compares MBean counts and runs a full rebuild when they differ.
                // For example, a baseline of 120 and a live count of 121 after a bean registers
                // triggers a rebuild, which sets the baseline to 121. If both the baseline and the
                // live fetch are -1, nothing happens.
                if (Configuration.isSoftSyncEnabled()) {
                    Runnable softSyncTask = new Runnable() {
                            @Override
                            public void run() {
                                int count = getMbeanCount();
                                if(LOGGER.isDebugEnabled()) {
                                    LOGGER.logDebugMessage(new StringBuilder().append("Mbean count for jmx server '").append(nodeInfo.getHostPort()).append("' : ").append(count).toString());
                                }
                                if(count != beanCount.get()) {
                                    if(LOGGER.isDebugEnabled()) {
                                        LOGGER.logDebugMessage(new StringBuilder().append("JMX Configuration Reset for jmx server ").append(nodeInfo.getHostPort()).toString());
                                    }
                                    // Runs the rebuild on the soft-sync thread, so it may overlap
                                    // a hard-sync run; the lock only covers the swap itself.
                                    configTask.run();
                                }
                            }
                        };
                    // The first soft check comes one interval after scheduling, not at once.
                    futures.add(taskExecutor.scheduleAtFixedRate(softSyncTask, Configuration.getSoftSyncInterval(), Configuration.getSoftSyncInterval(), TimeUnit.SECONDS));
                }
                // Set last, so an exception while scheduling leaves it false.
                submittedConfigTask.set(true);
            }
            catch (Exception e) {
                // The failure is only logged, and the method still returns whatever set is
                // installed.
                LOGGER.logDebugMessage(e.getMessage(), e);
            }
        }
        return nodePollersRef.get();
    }

    /**
     * Returns -1 when the remote call throws IOException, which soft sync then compares against
     * the baseline.
     */
    private int getMbeanCount() {
        try {
            return server.getMBeanCount();
        } catch (IOException e) {
            LOGGER.logDebugMessage("Error while fetching mbean count", e);
        }
        return -1;
    }

    /**
     * Makes one poller per ObjectName, including beans whose subscriber list is empty.
     */
    private Set<JmxBeanPoller> createJmxBeanPollers() {
        final Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = createSubscribersMap();
        if (suscribersMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<JmxBeanPoller> beanPollers = new HashSet<JmxBeanPoller>();
        for (Map.Entry<ObjectName, List<JmxAttributeOperationSubscriber>> entry : suscribersMap.entrySet()) {
            beanPollers.add(new JmxBeanPoller(entry.getKey(), entry.getValue()));
        }
        return beanPollers;
    }

    /**
     * Builds the subscriber list per bean. A bean whose getMBeanInfo throws is skipped. A failed
     * attribute read skips only that attribute.
     */
    private Map<ObjectName, List<JmxAttributeOperationSubscriber>> createSubscribersMap() {
        final Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = new HashMap<ObjectName, List<JmxAttributeOperationSubscriber>>();
        // The config is fetched once per rebuild, and each bean in it is then probed over the
        // connection.
        final Map<ObjectName, Map<String, Set<BeanConfigElement>>> configElements = configProvider.getConfig();
        final Set<ObjectName> names = configElements.keySet();
        
        // An empty config gives an empty map, so createJmxBeanPollers returns an empty set and the
        // diff stops every earlier poller.
        if (configElements.size() == 0) {
            LOGGER.logDebugMessage("No Mbeans found that match the filter criteria");
            return Collections.emptyMap();
        }
        // An exception not caught per bean or per attribute ends the loop, and the beans finished
        // so far are still returned.
        try {
            for (ObjectName name : names) {
                Map<String, Set<BeanConfigElement>> atConfigMap = configElements.get(name);
                List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<JmxAttributeOperationSubscriber>();
                // Fetched even when the bean has no config map; a bean whose info cannot be read
                // is skipped.
                MBeanInfo beanInfo;
                try {
                    beanInfo = server.getMBeanInfo(name);
                }
                catch (Exception e) {
                    LOGGER.logDebugMessage(new StringBuilder().append("Error reading MBeanInfo for object - ")
                          .append(name).append(" : ").append(e.getMessage()).toString());
                    continue;
                }
                
                // Without a config map the bean is still added below, with an empty subscriber
                // list.
                if(atConfigMap != null) {
                    MBeanAttributeInfo[] atInfos = beanInfo.getAttributes();
                    for (MBeanAttributeInfo atInfo : atInfos) {
                    	
                    	 Object value = null;
                         try {
                             // The value is only a probe and is discarded. Because the read comes
                             // before the config lookup, every attribute of the bean is fetched
                             // remotely, configured or not. A failed or null read means no
                             // subscriber for that attribute in this rebuild.
                             value = server.getAttribute(name, atInfo.getName());
                         } 
                         catch (Exception e) { 
                             LOGGER.logDebugMessage(new StringBuilder().append("Error creating Subscriber for object - ")
                                   .append(name).append(", attribute - ").append(atInfo.getName()).append(" : ").append(e.getMessage()).toString());
                           if(LOGGER.isTraceEnabled()) {
                               LOGGER.logTraceMessage(e.getMessage(), e);
                           }
                           continue;
                         }
                          
                         if(value != null) {
                        	 Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());
                             if(atConfigElements != null) {
                                 subscribers.addAll(createAttributeSubscribers(name, beanInfo, atInfo, atConfigElements));
                             }
                         }
                    }
                    MBeanOperationInfo[] opInfos = beanInfo.getOperations();
                    // Operations are matched by name only, so overloads share the same elements;
                    // getOperationSubscriber then keeps only those whose parameter count matches.
                    for (MBeanOperationInfo opInfo : opInfos) {
                        Set<BeanConfigElement> opConfigElements = atConfigMap.get(opInfo.getName());
                        if(opConfigElements != null) {
                            subscribers.addAll(createOperationSubscribers(name, beanInfo, opInfo, opConfigElements));
                        }
                    }
                }
                
                // Put even when the list is empty, so the bean still gets a poller.
                suscribersMap.put(name, subscribers);
            }
            
        }
        catch (Exception e) {
            LOGGER.logDebugMessage(new StringBuilder().append("Got exception while creating subscribers for jmx server: ").append(nodeInfo.getHost()).toString(), e);
        }
        return suscribersMap;
    }

    /**
     * Makes one subscriber per element and drops nulls; the HashSet merges identical cached
     * instances returned for the same metric name.
     */
    private Set<JmxAttributeOperationSubscriber> createAttributeSubscribers(ObjectName name, MBeanInfo beanInfo,
            MBeanAttributeInfo atInfo, Set<BeanConfigElement> elements) {
        
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {
            JmxAttributeOperationSubscriber e = getAttributeSubscriber(element, name, beanInfo, atInfo);
            if(e != null) {
                subscribers.add(e);
            }
        }
        return subscribers;
    }

    /**
     * Returns null for an element with no metric type or a type not handled below. The cache is
     * checked before any listener is built, so a name seen before returns the existing subscriber
     * even if this element asks for a different metric type.
     */
    private JmxAttributeOperationSubscriber getAttributeSubscriber(BeanConfigElement element, ObjectName objectName, MBeanInfo beanInfo,
            MBeanAttributeInfo atInfo) {
        
        MetricType metricType = element.getMetricTypeEnum();
        if(metricType == null) {
             return null;
        }
        
        // Null for types missing from SUPPORTED_VALUE_TYPES; the listener builders then log and
        // give up unless a value transformer is configured.
        AttributeValueType attValueType = SUPPORTED_VALUE_TYPES.get(atInfo.getType());
        // The name comes from the element's metric name template, its configured object name, the
        // actual ObjectName and the attribute info; the operation argument is null here.
        String metricName = formatter.format(element.getMetricName(), element.getObjectName(), objectName, beanInfo, atInfo, null);
        if (metricMap.get(metricName) != null) {
            return metricMap.get(metricName);
        }
        
        MetricValueListener<?> listener = null;
        if( MetricType.COUNTER == metricType ) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, attValueType);
        }
        else if( MetricType.INTEGER_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_INTEGER_COUNTER_FACTORY, metricName, element, attValueType);
        }
        else if( MetricType.INTEGER_PERCENTAGE == metricType) {
            // INTEGER_PERCENTAGE uses this instance's factory, which is bound to the node's
            // polling interval.
            listener = createNumberMetricListener(integerPercentageFactory, metricName, element, attValueType);
        }
        else if( MetricType.INTERVAL_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, attValueType);
        }
        else if( MetricType.RATE == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, attValueType);
        }
        else if( MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
            listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, attValueType);
        }
        else if( MetricType.BOOLEAN == metricType) {
            listener = createBooleanMetricListener(ListenerFactoriesRepo.BOOLEAN_FACTORY, metricName, element, attValueType);
        }
        
        if(listener == null) {
            return null;
        }
        
        // The subscriber is cached only after a listener was created, so failed elements are tried
        // again on the next rebuild.
        AttributeSubscriber subscriber = new AttributeSubscriber(objectName, atInfo.getName(), listener);
        metricMap.put(metricName, subscriber);
        
        return subscriber;
    }
    
    /**
     * Same collection scheme as createAttributeSubscribers, for operation elements.
     */
    private Collection<? extends JmxAttributeOperationSubscriber> createOperationSubscribers(
            ObjectName name, MBeanInfo beanInfo, MBeanOperationInfo opInfo,
            Set<BeanConfigElement> elements) {
        
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {
            JmxAttributeOperationSubscriber e = getOperationSubscriber(element, name, beanInfo, opInfo);
            if(e != null) {
                subscribers.add(e);
            }
        }
        return subscribers;
    }

    /**
     * Needs an operation name and exactly as many configured string parameters as the signature
     * has. Each parameter is converted by its declared type, and a case-insensitive "n/a" means an
     * empty value. For example, a java.util.List parameter "a,b" becomes a list [a, b], a
     * "[Ljava.lang.String;" parameter "n/a" becomes an empty array, and a long "5" becomes 5L. Any
     * other parameter type, or any parse or invoke failure, returns null.
     */
    private JmxAttributeOperationSubscriber getOperationSubscriber(BeanConfigElement element, ObjectName name,
            MBeanInfo beanInfo, MBeanOperationInfo opInfo) {
        if (element.getOperationName() == null) {
            return null;
        }
        int paramsCount = opInfo.getSignature().length;
        int paramsCountInConfig = element.getOperationParameters() == null ? 0 : element.getOperationParameters().size();
        if (paramsCount != paramsCountInConfig) {
            return null;
        }
        MetricType metricType = null;
        String[] opSig = new String[paramsCount];
        Object[] opParams = new Object[paramsCount];
        try {
            for (int i = 0; i < paramsCount; i++) {
                opSig[i] = opInfo.getSignature()[i].getType();
                // The cast assumes the configured parameters are strings; a ClassCastException is
                // caught below and returns null.
                String param = (String) element.getOperationParameters().get(i);
                if (opSig[i].equalsIgnoreCase(String.class.getName())) {
                    opParams[i] = param.equalsIgnoreCase("n/a") ? "" : param;
                } else if (opSig[i].equalsIgnoreCase(List.class.getName())) {
                    opParams[i] = param.equalsIgnoreCase("n/a") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(param.split(",")));
                } else if (opSig[i].equalsIgnoreCase(new String[0].getClass().getName())) {
                    opParams[i] = param.equalsIgnoreCase("n/a") ? new String[0] : param.split(",");
                } else if (opSig[i].equalsIgnoreCase(long.class.getName())) {
                    opParams[i] = Long.parseLong(param);
                } else if (opSig[i].equalsIgnoreCase(new long[0].getClass().getName())) {
                    if (!param.equalsIgnoreCase("n/a")) {
                        String[] splitParam = param.split(",");
                        long[] longs = new long[splitParam.length];
                        int idx = 0;
                        for (String part : splitParam) {
                            longs[idx] = Long.parseLong(part);
                            idx++;
                        }
                        opParams[i] = longs;
                    } else {
                        opParams[i] = new long[0];
                    }
                } else if (opSig[i].equalsIgnoreCase(boolean.class.getName())) {
                    opParams[i] = Boolean.parseBoolean(param);
                } else {
                    return null;
                }
            }
            // The result is discarded; the call only checks that these arguments work. It runs
            // before the cache lookup, so the operation is invoked once in every rebuild that
            // reaches this element.
            server.invoke(name, element.getOperationName(), opParams, opSig);
        } catch (Exception e) {
            return null;
        }
        
        metricType = element.getMetricTypeEnum();
        // A missing metric type is accepted only for multi-value elements, which use adaptors
        // instead of a typed factory.
        if (metricType == null && element.isSingleValueTransfomer()) {
            return null;
        }
        
        String metricName = formatter.format(element.getMetricName(), element.getObjectName(), name, beanInfo, null, opInfo);
        
        if (metricMap.get(metricName) != null) {
            return metricMap.get(metricName);
        }
        
        MetricValueListener<?> listener = null;
        // Multi-value results go to a MultiValueAdaptor with the named transformer, or to an
        // ActuatorAdapter built from the node's metric info when no transformer is named.
        if (!element.isSingleValueTransfomer()) {
            if (element.getValueTransformer() != null) {
                MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
                listener = new MultiValueAdaptor(transformer, metricName);
            } else {
                listener = new ActuatorAdapter<Number>(metricName, nodeInfo.getMetricInfo());
            }
            
        } else if (MetricType.COUNTER == metricType) {
            // The operation's return type is not checked, so each single-value type assumes a
            // fixed value type. Types not listed here, such as INTEGER_COUNTER or
            // INTEGER_PERCENTAGE, leave the listener null.
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
        } else if (MetricType.INTERVAL_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
        } else if (MetricType.RATE == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, AttributeValueType.LONG);
        } else if (MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
            listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, AttributeValueType.STRING);
        } else if (MetricType.BOOLEAN == metricType) {
            listener = createBooleanMetricListener(ListenerFactoriesRepo.BOOLEAN_FACTORY, metricName, element, AttributeValueType.BOOLEAN);
        }
        
        if (listener == null) {
            return null;
        }
        
        // The converted signature and arguments are kept so that each poll reuses them without
        // parsing again.
        OperationSubscriber subscriber = new OperationSubscriber(name, element.getOperationName(), opSig, opParams, listener);
        metricMap.put(metricName, subscriber);
        return subscriber;
    }


    /**
     * A named value transformer, if it can be instantiated, wraps the factory's listener and skips
     * the type checks entirely. Otherwise the value type must be mapped and supported by the
     * factory. After that, at most one of factor, addition or special transformer applies, in that
     * order: factor 1000 with addition 5 uses only the multiplier, while factor 1 with addition 5
     * uses ValueAdder(5).
     */
    private MetricValueListener<?> createNumberMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Number> fac, String metricName,
            BeanConfigElement element, AttributeValueType attValueType) {
        
        if (element.getValueTransformer() != null) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            // If the named transformer cannot be instantiated, the normal typed path below is
            // used.
            if (transformer != null) {
                return ListenerFactoriesRepo.GENERIC_NUMERIC_ADAPTOR_FACTORY.createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }
        
        if (attValueType == null) {
            LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ")
                    .append(element.getObjectName()).append(", attribute: ").append(element.getAttribute()).append(". Ignoring it for metric reporting.").toString());
            return null;
        }
        
        MetricValueListener<Number> listener = null;
        if(fac.isSupportedType(attValueType.getValueTypeClass())) {
            listener = fac.createMetricListener(metricName);
        }
        else {
            LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
                    .append(". It does not support value type:").append(attValueType.getValueTypeClass()).toString());
            return null;
        }
        
        MetricValueTransformer<Number, Number> transformer = null;
        if (element.getValueFactor() != 1) {
            transformer = new ValueMultiplier<Number>(element.getValueFactor());
        } else if (element.getValueAddition() != 0) {
            // The configured addition is cast to int before it is applied.
            transformer = new ValueAdder<Number>((int) element.getValueAddition());
        } else if(element.getValueSpecialTransformer() != null) {
            transformer = element.getValueSpecialTransformer();
        }
        
        if (transformer != null) {
            listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(transformer, listener);
        }
        return listener;
    }


    /**
     * Same transformer-then-type-check order as the numeric builder, but with no factor or
     * addition step afterwards.
     */
    private MetricValueListener<?> createStringMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<String> fac, 
            String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        
        if(element.getValueTransformer() != null) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null) {
                return ListenerFactoriesRepo.GENERIC_STRING_ADAPTOR_FACTORY.createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }
        
        if (attValueType == null) {
            LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ")
                    .append(element.getObjectName()).append(", attribute: ").append(element.getAttribute()).append(". Ignoring it for metric reporting.").toString());
            return null;
        }
        
        MetricValueListener<String> listener = null;
        if(fac.isSupportedType(attValueType.getValueTypeClass())) {
            listener = fac.createMetricListener(metricName);
            return  listener;
        }
        else {
            LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
                    .append(". It does not support value type:").append(attValueType.getValueTypeClass()).toString());
            return null;
        }
    }

    
    /**
     * Same order as the string builder; its transformer path wraps the listener with a fresh
     * AdaptorFactory instead of a shared one.
     */
    @SuppressWarnings("unchecked")
    private MetricValueListener<?> createBooleanMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Boolean> fac, String metricName,
            BeanConfigElement element, AttributeValueType attValueType) {
        
        if (element.getValueTransformer() != null) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null) {
                return new ListenerFactoriesRepo.AdaptorFactory<Boolean, Number>().createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }
        
        if (attValueType == null) {
            LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ")
                    .append(element.getObjectName()).append(", attribute: ").append(element.getAttribute()).append(". Ignoring it for metric reporting.").toString());
            return null;
        }
        
        MetricValueListener<Boolean> listener = null;
        if(fac.isSupportedType(attValueType.getValueTypeClass())) {
            listener = fac.createMetricListener(metricName);
            return listener;
        }
        else {
            LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
                    .append(". It does not support value type:").append(attValueType.getValueTypeClass()).toString());
            return null;
        }
    }
    
    /**
     * Sets the flag first so queued or starting tasks return at once. cancel(false) lets a rebuild
     * that is already running finish. Pollers are stopped under the lock, so a running rebuild
     * either installed its set before this point (and that set is stopped here) or sees the flag
     * afterwards and installs nothing.
     */
    void close() {
        isClosed.set(true);
        for(ScheduledFuture<?> f : futures) {
            f.cancel(false);
        }
        futures.clear();
        configUpdateLock.lock();
        try {
            for(JmxBeanPoller poller : nodePollersRef.get()) {
                poller.onStop();
            }
        }
        finally {
            configUpdateLock.unlock();
        }
    }

    /**
     * Package-private access to the provider chosen in the constructor.
     */
    ConfigProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * Reads the remote JVM's system properties through a RuntimeMXBean proxy over the same
     * connection, and copies the "jmxCorId" property, when present, onto the node's vertex info.
     * Any failure is logged at debug level without the exception.
     */
    public void addJmxCorIdToVertex()
    {
    
    	try
    	{		
    		RuntimeMXBean proxy = ManagementFactory.getPlatformMXBean(server, RuntimeMXBean.class);
    		Map<String, String> sysprops = proxy.getSystemProperties();
    		String jmxCorIdValue = sysprops.get("jmxCorId");
    		if(jmxCorIdValue != null)
    		{
    			nodeInfo.getAtcVertexInfo().setJmxCorId(jmxCorIdValue);
    		}
    	}
    	catch (Exception e) {
    		LOGGER.logDebugMessage("Exception while connecting to MBeanServer ");
    	}   	
    }
    
    /**
     * Returns the field itself, so changes made by callers affect this instance's lookups.
     */
    public Map<String, JmxCustomBeanConfig> getCustomBeanConfigLowercaseMap() {
		return customBeanConfigLowercaseMap;
	}
    
}
