/*
 * Builds and keeps current the set of pollers that read metric values from one JMX server
 * connection. A configuration task asks the ConfigProvider which attributes and operations of
 * which beans to track, reads each bean's MBeanInfo, and turns each matching config element into
 * an attribute or operation subscriber that wraps a metric listener. Subscribers are grouped into
 * one JmxBeanPoller per ObjectName, and the whole set is swapped into nodePollersRef under
 * configUpdateLock; pollers the rebuild dropped are stopped. Rebuilds can repeat on a fixed
 * schedule and whenever the server's MBean count changes. close() cancels those schedules and
 * stops the current pollers.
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
 * This class has methods to create subscribers for attributes and operations that correspond to metrics and events configuration
 */
public class BeanConfiguration {

    /**
     * All failures in this class are reported through this logger and then swallowed or turned
     * into a null or empty result, so callers never see the exceptions.
     */
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private final javax.management.MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    private final TaskExecutor taskExecutor;
    private final ConfigProvider configProvider;
    /**
     * Holds the current poller set, which is only ever replaced as a whole. It starts as an empty
     * set so that get() never returns null, even before the first configuration run.
     */
    private final AtomicReference<Set<JmxBeanPoller>> nodePollersRef = new AtomicReference<Set<JmxBeanPoller>>();
    /**
     * Becomes true only once the sync tasks were set up without an exception, so a failed setup is
     * retried on the next getPollersForServerNode call.
     */
    private final AtomicBoolean submittedConfigTask = new AtomicBoolean();
    private final JmxMetricNameFormatter formatter;

    /**
     * MBean count recorded after the last configuration run, or -1 if reading it failed; the soft
     * sync task compares fresh counts against it.
     */
    public final AtomicInteger beanCount = new AtomicInteger();
    /**
     * Futures of the scheduled sync tasks, kept so that close() can cancel them.
     */
    private final Set<ScheduledFuture<?>> futures = new HashSet<ScheduledFuture<?>>();
    /**
     * Caches subscribers by formatted metric name and is never cleared, so a later rebuild that
     * produces an already-seen name reuses the existing subscriber instead of creating a new
     * listener.
     */
    private Map<String, JmxAttributeOperationSubscriber> metricMap =  new ConcurrentHashMap<String, JmxAttributeOperationSubscriber>();
    /**
     * Serializes installing a rebuilt poller set with close() stopping the current set.
     */
    private final Lock configUpdateLock = new ReentrantLock();
    /**
     * Once set, configuration runs stop installing new pollers; it is never reset.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean();


    /**
     * Interface for any config provider
     */
    interface ConfigProvider {
        /**
         * Maps each selected bean to a map from attribute or operation name to the config elements
         * for that name; createSubscribersMap relies on this nesting.
         */
        Map<ObjectName, Map<String , Set<BeanConfigElement>>> getConfig() ;
    }

    /**
     * EnumS the support for mbean attribute value types (types that are supported for getAttribute calls)
     */
    public enum AttributeValueType {
        /**
         * Each constant pairs a value class, which the listener builders pass to a factory's
         * isSupportedType, with a default metric type.
         */
        LONG(Long.class, MetricType.COUNTER), INTEGER(Integer.class, MetricType.COUNTER),
        FLOAT(Integer.class, MetricType.COUNTER), DOUBLE(Integer.class, MetricType.COUNTER),
        STRING(String.class, MetricType.STRING), BOOLEAN(Boolean.class, MetricType.BOOLEAN);
        private Class<?> valueType;
        private MetricType defaultMetricType;

        AttributeValueType( Class<?> valueType ) {
            this.valueType = valueType;
        }

        AttributeValueType( Class<?> valueType, MetricType metricType ) {
            this.valueType = valueType;
            defaultMetricType = metricType;
        }

        public Class<?> getValueTypeClass() {
            return valueType;
        }

        public MetricType getDefaultMetricType() {
            return defaultMetricType;
        }
    }

    /**
     * A fixed set of supported attribute value types for jmx getAttribute calls.
     */
    public static final Map<String, AttributeValueType> SUPPORTED_VALUE_TYPES =
            new HashMap<String, AttributeValueType>() ;

    static {
        // Keys are type names as MBeanAttributeInfo.getType() reports them. A type not listed here
        // looks up as null, and the listener builders then log it as unsupported and skip the
        // metric, unless a value transformer is configured.
        SUPPORTED_VALUE_TYPES.put("long", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("java.lang.Long", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("int", AttributeValueType.INTEGER);
        SUPPORTED_VALUE_TYPES.put("float", AttributeValueType.INTEGER);
        SUPPORTED_VALUE_TYPES.put("java.lang.Integer", AttributeValueType.INTEGER);
        SUPPORTED_VALUE_TYPES.put("double", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("java.lang.Number", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("java.lang.String", AttributeValueType.STRING);
        SUPPORTED_VALUE_TYPES.put("java.lang.Boolean", AttributeValueType.BOOLEAN);
        SUPPORTED_VALUE_TYPES.put("java.lang.Object", AttributeValueType.LONG);
        SUPPORTED_VALUE_TYPES.put("java.lang.Double", AttributeValueType.DOUBLE);
    }

    /**
     * This node's custom bean configs, bound to its own server.
     */
    private final Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap = new HashMap<String, JmxCustomBeanConfig>();


    //Factory to create integer percentage metric listeners for this node
    public final ListenerFactoriesRepo.MetricValueListenerFactory<Number> integerPercentageFactory;


    /**
     * Constructor with the set of beans that are excluded from auto configuration
     *
     * @param server the server
     * @param nodeInfo  has the jmx data for jmx data collector instance
     * @param blackListedBeans beans excluded from auto configuration
     * @param taskExecutor the task executor
     */
    public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, Set<ObjectName> blackListedBeans, final
    TaskExecutor taskExecutor) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.taskExecutor = taskExecutor;

        // Every metric name in this class comes from this formatter, and so does every key of
        // metricMap.
        formatter = new BasicJmxMetricNameFormatter(nodeInfo);

        // Seeds the reference so that getPollersForServerNode can call size() before any pollers
        // exist.
        nodePollersRef.set(Collections.<JmxBeanPoller>emptySet());

        final JmxMetricInfo metricInfo = nodeInfo.getMetricInfo();
        final boolean autoConfigEnabled = metricInfo.isAutoConfigEnabled();
        CustomConfigProvider customConfig = new CustomConfigProvider(server, nodeInfo, metricInfo.getConfigModulePaths());
        // Runs before the providers are built and needs the server and nodeInfo fields, which are
        // assigned above.
        addJmxCorIdToVertex();

        // With auto config, the white- and black-list patterns plus the explicitly excluded beans
        // become one QueryExp, and matching beans are mixed with the custom config files; without
        // it, only the custom config is used.
        if (autoConfigEnabled) {
            QueryExp queryExp = Utils.jmxQueryExp(metricInfo.getWhiteListPatterns(), metricInfo.getBlackListPatterns(), blackListedBeans);
            configProvider = new MixedConfigProvider(this.server, nodeInfo, queryExp, customConfig, customBeanConfigLowercaseMap);
        } else {
            configProvider = customConfig;
        }
        // One MetricsBeanConfig instance serves the three endpoint object names below.
        MetricsBeanConfig customBeanConfig = new MetricsBeanConfig(server, nodeInfo, this);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=metrics,type=endpoint", customBeanConfig);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=metricsendpoint,type=endpoint", customBeanConfig);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=dumpendpoint,type=endpoint", customBeanConfig);
        customBeanConfigLowercaseMap.put("websphere:feature=kernel,name=serverendpointcontrol", new WebsphereBeanConfig(server));

        integerPercentageFactory = new ListenerFactoriesRepo.IntegerPercentageMetricFactory<Number>(Number.class, taskExecutor,
                Configuration.getPollingIntervalMillis(nodeInfo));
    }

    /**
     * Constructor without excluded beans
     *
     * @param server   the server
     * @param nodeInfo has the jmx data for jmx data collector instance
     * @param taskExecutor the task executor
     */
    public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, final TaskExecutor taskExecutor) {
        // Passes an empty exclusion set, so only the configured patterns filter beans.
        this(server, nodeInfo, Collections.<ObjectName>emptySet(), taskExecutor);
    }


    /**
     * Returns the set of mbean pollers.
     * The pollers are to be stopped using the {@link JmxBeanPoller#onStop()} method.
     * Whenever a call is  made, the most recent set of poller will be  used.
     *
     * @return the pollers for server node
     */
    public Set<JmxBeanPoller> getPollersForServerNode() {
        // Fast path: a non-empty current set is returned without touching the schedule flags.
        final Set<JmxBeanPoller> pollers = nodePollersRef.get();
        if (pollers.size() > 0) {
            return pollers;
        }
        // Reached on the first call, or after an earlier setup failed, or while the set is still
        // empty.
        if (!submittedConfigTask.get()) {
            try {
                Runnable configTask = new Runnable() {
                    @Override
                    public void run() {
                        // Checked before the lock to skip the work cheaply, then checked again
                        // inside the lock, so that a close() running in between cannot have new
                        // pollers installed after it.
                        if (isClosed.get()) {
                            return;
                        }
                        // Captured before the rebuild so that the diff below can find pollers that
                        // are no longer configured.
                        final Set<JmxBeanPoller> prevPollers = nodePollersRef.get();
                        configUpdateLock.lock();
                        try {
                            if (!isClosed.get()) {
                                nodePollersRef.set(createJmxBeanPollers());
                            }
                        } finally {
                            configUpdateLock.unlock();
                        }

                        // Updated after each rebuild, so the soft sync task only starts a rebuild
                        // when the count moves away from the one this run saw.
                        beanCount.set(getMbeanCount());
                        // The code treats element 0 of the pair as the pollers present before the
                        // rebuild but absent after it; only those are stopped, and kept pollers
                        // keep running.
                        Set<JmxBeanPoller>[] diffSets = Utils.getDifferenceAsPairOfSets
                                (prevPollers, nodePollersRef.get());
                        final Set<JmxBeanPoller> removed = diffSets[0];
                        if (!removed.isEmpty()) {
                            LOGGER.logDebugMessage("JMX Configuration Reset. Stopping invalid pollers.");
                            for (JmxBeanPoller poller : removed) {
                                poller.onStop();
                            }
                        }
                    }
                };


                // With hard sync, the first build runs on the executor with delay 0, so this call
                // may still return the empty set; without it, the build runs on the caller's
                // thread and the return below sees its result.
                if (Configuration.isHardSyncEnabled()) {
                    long period = Configuration.getHardSyncInterval(nodeInfo);
                    futures.add(taskExecutor.scheduleAtFixedRate(configTask, 0, period, TimeUnit.SECONDS));
                } else {
                    configTask.run();
                }
                // Soft sync first runs one interval after scheduling and then every interval.
                // Example: beanCount is 120 and the server now reports 121, so configTask rebuilds
                // on the executor thread and beanCount becomes 121.
                if (Configuration.isSoftSyncEnabled()) {
                    final Runnable softSyncTask = new Runnable() {
                        @Override
                        public void run() {
                            int count = getMbeanCount();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.logDebugMessage("Mbean count for jmx server '" + nodeInfo.getHostPort() + "' : " + count);
                            }
                            // A failed count read returns -1, which also differs from a stored
                            // positive count and so forces a rebuild; once both values are -1, no
                            // rebuild is started.
                            if (count != beanCount.get()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.logDebugMessage("JMX Configuration Reset for jmx server " + nodeInfo.getHostPort());
                                }
                                configTask.run();
                            }
                        }

                    };

                    futures.add(taskExecutor.scheduleAtFixedRate(softSyncTask, Configuration.
                                    getSoftSyncInterval(), Configuration.getSoftSyncInterval(),
                            TimeUnit.SECONDS));
                }

                // Set last, so an exception from either scheduling call leaves the flag false and
                // the next call tries again.
                submittedConfigTask.set(true);
            } catch (Exception e) {
                LOGGER.logDebugMessage(e.getMessage(), e);
            }
        }
        // Re-read rather than returning pollers, because a synchronous run above may have replaced
        // the set.
        return nodePollersRef.get();
    }

    /**
     * Returns -1 only for an IOException; other exceptions from the connection propagate to the
     * calling task.
     */
    private int getMbeanCount() {
        try {
            return server.getMBeanCount();
        } catch (IOException e) {
            LOGGER.logDebugMessage("Error while fetching mbean count", e);
            return -1;
        }
    }


    /**
     * Yields one poller per bean in the subscribers map, including beans whose subscriber list is
     * empty.
     */
    private Set<JmxBeanPoller> createJmxBeanPollers() {
        final Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = createSubscribersMap();
        if (suscribersMap.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<JmxBeanPoller> beanPollers = new HashSet<JmxBeanPoller>();

        for (Map.Entry<ObjectName, List<JmxAttributeOperationSubscriber>> entry : suscribersMap.entrySet()) {
            beanPollers.add(new JmxBeanPoller(entry.getKey(), entry.getValue()));
        }

        return beanPollers;
    }

    /**
     * This method queries the metric configuration based on provided filters and configuration files.
     * It then initializes the MetricValueListener instances for the attribute value subscribers
     *
     * @return map of object name to its attribute and operation subscribers
     */
    private Map<ObjectName, List<JmxAttributeOperationSubscriber>> createSubscribersMap() {
        final Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = new HashMap<ObjectName, List<JmxAttributeOperationSubscriber>>();

        // The provider decides which beans and which attribute or operation names count; this
        // method only checks them against the live MBeanInfo.
        Map<ObjectName, Map<String, Set<BeanConfigElement>>> configElements = configProvider.getConfig();
        Set<ObjectName> names = configElements.keySet();

        //Exit if no beans match the configuration
        if (configElements.size() == 0) {
            LOGGER.logDebugMessage("No Mbeans found that match the filter criteria");
            return Collections.emptyMap();
        }
        // One try covers all beans. A bean whose getMBeanInfo throws is skipped; any other
        // failure ends the loop, and only the beans already handled are returned.
        try {
            // Beans are processed in the iteration order of the provider's key set.
            for (ObjectName name : names) {
                Map<String, Set<BeanConfigElement>> atConfigMap = configElements.get(name);
                List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<>();
                MBeanInfo beanInfo;
                try {
                    // A bean that is no longer registered, or cannot be read, is left out of the
                    // map, so it gets no poller.
                    beanInfo = server.getMBeanInfo(name);
                } catch (Exception e) {
                    LOGGER.logDebugMessage("Error reading MBeanInfo for object - " + name + " : " + e.getMessage());
                    continue;
                }
                // A bean with no config map still gets an entry with an empty subscriber list.
                if (atConfigMap != null) {
                    //Iterate over attribute values
                    MBeanAttributeInfo atInfos[] = beanInfo.getAttributes();
                    for (MBeanAttributeInfo atInfo : atInfos) {
                        Object value = null;
                        try {
                            // Every attribute the bean exposes is read once, even if it has no
                            // config element, because the value is needed for the null check
                            // below.
                            value = server.getAttribute(name, atInfo.getName());
                        } catch (Exception e) {
                            LOGGER.logDebugMessage("Error creating Subscriber for object - " + name + ", attribute - " + atInfo.getName() + " : " + e.getMessage());
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.logTraceMessage(e.getMessage(), e);
                            }
                            continue;
                        }

                        //Only attributes with a non-null value get subscribers
                        if (value != null) {
                            // Config elements are matched to attributes by exact name.
                            Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());

                            if (atConfigElements != null) {
                                subscribers.addAll(createAttributeSubscribers(name, beanInfo, atInfo, atConfigElements));
                            }
                        }
                    }

                    // Operations are matched by name only, so each overload with that name is
                    // tried; getOperationSubscriber then rejects overloads whose parameter count
                    // differs from the config.
                    MBeanOperationInfo opInfos[] = beanInfo.getOperations();
                    for (MBeanOperationInfo opInfo : opInfos) {
                        Set<BeanConfigElement> opConfigElements = atConfigMap.get(opInfo.getName());
                        if (opConfigElements != null) {
                            subscribers.addAll(createOperationSubscribers(name, beanInfo, opInfo, opConfigElements));
                        }
                    }
                }
                // Replaces any earlier entry for the same name, so each bean appears once.
                suscribersMap.put(name, subscribers);
            }
        } catch (Exception e) {
            LOGGER.logDebugMessage("Got exception while creating subscribers for jmx server: " + nodeInfo.getHost(), e);
        }
        return suscribersMap;
    }


    private Set<JmxAttributeOperationSubscriber> createAttributeSubscribers(ObjectName name, MBeanInfo beanInfo,
                                                                            MBeanAttributeInfo atInfo, Set<
                                                                                    BeanConfigElement> elements) {
        // Elements that yield no subscriber are dropped, and the set collapses duplicates, such as
        // two elements that resolve to the same cached subscriber.
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {
            JmxAttributeOperationSubscriber e = getAttributeSubscriber(element, name, beanInfo, atInfo);
            if (e != null) {
                subscribers.add(e);
            }
        }
        return subscribers;
    }

    private JmxAttributeOperationSubscriber getAttributeSubscriber(BeanConfigElement element, ObjectName objectName,
                                                                   MBeanInfo beanInfo, MBeanAttributeInfo atInfo) {
        //Skip elements without a metric type
        MetricType metricType = element.getMetricTypeEnum();

        if (metricType == null) {
            return null;
        }

        // May be null when the attribute's declared type is not in SUPPORTED_VALUE_TYPES; the
        // listener builders handle that case.
        AttributeValueType attValueType = SUPPORTED_VALUE_TYPES.get(atInfo.getType());

        // Both the attribute info and a null operation info are passed, so the formatter builds an
        // attribute-style name.
        String metricName = formatter.format(element.getMetricName(), element.getObjectName(),
                objectName, beanInfo, atInfo, null);
        // If another element or bean already produced this metric name, its subscriber is returned
        // unchanged, so the first configuration for a name wins.
        if (metricMap.get(metricName) != null){
            return metricMap.get(metricName);
        }
        MetricValueListener<?> listener = null;

        // Metric types without a branch here, BOOLEAN among them, leave listener null, so no
        // subscriber is made for the attribute.
        if (MetricType.COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, attValueType);
        } else if (MetricType.INTEGER_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_INTEGER_COUNTER_FACTORY, metricName, element, attValueType);
        } else if (MetricType.INTEGER_PERCENTAGE == metricType) {
            listener = createNumberMetricListener(integerPercentageFactory, metricName, element, attValueType);
        } else if (MetricType.INTERVAL_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, attValueType);
        } else if (MetricType.RATE == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, attValueType);
        } else if (MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
            listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, attValueType);
        }
        if (listener == null) {
            return null;
        }
        // The subscriber is cached only after a listener was built, so a failed attempt can be
        // retried on a later rebuild.
        AttributeSubscriber subscriber = new AttributeSubscriber(objectName, atInfo.getName(), listener);
        metricMap.put(metricName, subscriber);
        return subscriber;
    }


    private Collection<? extends JmxAttributeOperationSubscriber> createOperationSubscribers(ObjectName name,
                                                                                             MBeanInfo beanInfo, MBeanOperationInfo opInfo,
                                                                                             Set<BeanConfigElement> elements) {
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {
            JmxAttributeOperationSubscriber e = getOperationSubscriber(element, name, beanInfo, opInfo);
            if (e != null) {
                subscribers.add(e);
            }
        }
        return subscribers;
    }

    private JmxAttributeOperationSubscriber getOperationSubscriber(BeanConfigElement element,
                                                                   ObjectName name, MBeanInfo beanInfo, MBeanOperationInfo opInfo) {
        // Elements without an operation name never produce an operation subscriber.
        if (element.getOperationName() != null) {

            // The parameter counts must match exactly, and a null parameter list counts as zero.
            // Example: an operation that takes 2 arguments with a config list of 1 returns null.
            int paramsCount = opInfo.getSignature().length;
            int paramsCountInConfig = element.getOperationParameters()
                    == null ? 0 : element.getOperationParameters().size();
            if (paramsCount != paramsCountInConfig) {
                return null;
            }
            // The signature comes from the MBean and the values from the config strings; both
            // arrays are later kept in the subscriber so the poller can repeat the same call.
            String opSig[] = new String[paramsCount];

            Object opParams[] = new Object[paramsCount];
            try {
                for (int i = 0; i < paramsCount; i++) {
                    opSig[i] = opInfo.getSignature()[i].getType();
                    String param = element.getOperationParameters().get(i);
                    // Type names are compared case-insensitively. For the String, List and array
                    // types, the value "n/a" stands for an empty value. Example: "1,2,3" for a
                    // long[] parameter becomes {1, 2, 3}, and for a List it becomes ["1", "2",
                    // "3"].
                    if(opSig[i].equalsIgnoreCase(String.class.getName())){
                        opParams[i] = param.equalsIgnoreCase("n/a")?"":param;
                    }else if(opSig[i].equalsIgnoreCase(List.class.getName())){
                        opParams[i] = param.equalsIgnoreCase("n/a")?new ArrayList():
                                new ArrayList<String>(Arrays.asList(param.split(",")));
                    }else if(opSig[i].equalsIgnoreCase(new String[0].getClass().getName())){
                        opParams[i] =  param.equalsIgnoreCase("n/a")?new String[0]:param.split(",");
                    }else if(opSig[i].equalsIgnoreCase(long.class.getName())){
                        // A value that is not a number throws NumberFormatException, which the
                        // catch below turns into a null result.
                        opParams[i] = Long.parseLong(param);
                    }else if(opSig[i].equalsIgnoreCase(new long[0].getClass().getName())){
                        if(param.equalsIgnoreCase("n/a")){
                            opParams[i] = new long[0];
                        }else {
                            String[] splitParam = param.split(",");
                            long[] paraml = new long[splitParam.length];
                            int j =0;
                            for(String p:splitParam){
                                paraml[j] = Long.parseLong(p);
                                j++;
                            }
                            opParams[i] = paraml;
                        }
                    }else if(opSig[i].equalsIgnoreCase(boolean.class.getName())){
                        // Boolean.parseBoolean yields true only for "true" in any case; any other
                        // text becomes false rather than an error.
                        opParams[i] = Boolean.parseBoolean(param);
                    }else{
                        // Any parameter type not listed above makes the whole operation
                        // unsupported.
                        return null;
                    }

                }
                // The operation is invoked once here to prove that it can be called with these
                // arguments; the result is discarded, and any failure makes the element produce no
                // subscriber.
                server.invoke(name, element.getOperationName(), opParams, opSig);
            } catch (Exception e) {
                return null;
            }
            MetricType metricType = element.getMetricTypeEnum();

            //Single value results need a metric type
            if (metricType == null && element.isSingleValueTransfomer()) {
                return null;
            }

            // Both a null attribute info and the operation info are passed, so the formatter
            // builds an operation-style name.
            String metricName = formatter.format(element.getMetricName(), element.getObjectName(),
                    name, beanInfo, null, opInfo);
            if (metricMap.get(metricName) != null){
                return metricMap.get(metricName);
            }
            MetricValueListener<?> listener = null;
            // A multi-value result does not need a metric type: a configured transformer wraps it
            // in a MultiValueAdaptor, and otherwise an ActuatorAdapter handles it.
            if (!element.isSingleValueTransfomer()) {
                if (element.getValueTransformer() != null) {
                    MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
                    listener = new MultiValueAdaptor(transformer, metricName);
                } else {
                    listener = new ActuatorAdapter(metricName, nodeInfo.getMetricInfo());
                }
            } else if (MetricType.COUNTER == metricType) {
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

            // Caching after creation means later elements with the same metric name reuse this
            // subscriber and do not invoke a second one.
            OperationSubscriber subscriber = new OperationSubscriber(name, element.getOperationName(), opSig, opParams, listener);

            metricMap.put(metricName, subscriber);
            return subscriber;
        }
        return null;
    }

    /**
     * This method creates the MetricValueListener instance
     *
     * @param fac           a factory that creates specific metric energizer types
     * @param metricName    the metric name
     * @param element       the bean config element
     * @param attValueType  an enum that specifies supported value types for jmx getAttribute calls
     * @return metric listener
     */
    private MetricValueListener<?> createNumberMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Number> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        //first check if the transformer class is configured
        if (element.getValueTransformer() != null) {
            // A transformer replaces all type checks below. If getTransformerInstance returns
            // null, the method falls through to the plain path.
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null) {
                return ListenerFactoriesRepo.GENERIC_NUMERIC_ADAPTOR_FACTORY.createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }

        // Only reached without a working transformer, so a missing value type makes the metric
        // unreportable.
        if (attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() + ", attribute: " + element.getAttribute() + ". Ignoring it for metric reporting.");
            return null;
        }

        MetricValueListener<Number> listener = null;
        //Check if the factory can handle the value type
        if (fac.isSupportedType(attValueType.getValueTypeClass())) {
            listener = fac.createMetricListener(metricName);
            MetricValueTransformer<Number, Number> transformer = null;

            // At most one adjustment applies, in this order: factor, then addition, then special
            // transformer. Example: factor 2.0 with addition 5.0 applies only the multiplier;
            // factor 1.0 with addition 5.0 applies ValueAdder(5).
            if (element.getValueFactor() != 1.0d) {
                transformer = new ValueMultiplier<Number>(element.getValueFactor());
            } else if (element.getValueAddition() != 0.0d) {
                // The cast to int truncates the addition, so 2.7 becomes 2.
                transformer = new ValueAdder<Number>((int) element.getValueAddition());
            } else if (element.getValueSpecialTransformer() != null) {
                transformer = element.getValueSpecialTransformer();
            }
            if (transformer != null) {
                // The adjusting transformer wraps the factory's listener, so values are
                // transformed before the base listener sees them.
                listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(transformer, listener);
            }
        } else {
            // The listener stays null here, so the caller creates no subscriber.
            LOGGER.logWarningMessage("Incorrect metric type configured for bean: " + element.getObjectName() + ". It does not support value type:" + attValueType.getValueTypeClass());
        }
        return listener;
    }

    /**
     * This method creates the MetricValueListener instance of type String
     *
     * @param fac           a factory that creates specific metric energizer types
     * @param metricName    the metric name
     * @param element       the bean config element
     * @param attValueType  an enum that specifies supported value types for jmx getAttribute calls
     * @return metric listener
     */
    private MetricValueListener<?> createStringMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<String> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        //first check if the transformer class is configured
        if (element.getValueTransformer() != null) {
            // Same transformer-first rule as for numbers, but the listener is wrapped by the
            // string adaptor factory.
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null) {
                return ListenerFactoriesRepo.GENERIC_STRING_ADAPTOR_FACTORY.createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }
        if (attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() + ", attribute: " + element.getAttribute() + ". Ignoring it for metric reporting.");
            return null;
        }

        // Only a STRING value type passes this check when the STRING_FACTORY is used.
        if (fac.isSupportedType(attValueType.getValueTypeClass())) {
            MetricValueListener<String> listener = fac.createMetricListener(metricName);
            return listener;
        } else {
            LOGGER.logWarningMessage("Incorrect metric type configured for bean: " + element.getObjectName() + ". It does not support value type:" + attValueType.getValueTypeClass());
        }

        return null;
    }


    private MetricValueListener<?> createBooleanMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Boolean> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        //first check if the transformer class is configured
        if (element.getValueTransformer() != null) {
            // The boolean factory's listener is wrapped in a new generic adaptor that pairs
            // Boolean and String.
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null) {
                return new ListenerFactoriesRepo.AdaptorFactory<Boolean, String>().createMetricListener(transformer, fac.createMetricListener(metricName));
            }
        }
        if (attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() + ", attribute: " + element.getAttribute() + ". Ignoring it for metric reporting.");
            return null;
        }

        // Operations always pass AttributeValueType.BOOLEAN here, so the outcome rests on the
        // factory's isSupportedType for Boolean.
        if (fac.isSupportedType(attValueType.getValueTypeClass())) {
            MetricValueListener<Boolean> listener = fac.createMetricListener(metricName);
            return listener;
        } else {
            LOGGER.logWarningMessage("Incorrect metric type configured for bean: " + element.getObjectName() + ". It does not support value type:" + attValueType.getValueTypeClass());
        }

        return null;
    }

    void close() {
        // Set first, so config tasks that are queued or already running skip installing a new set.
        isClosed.set(true);
        for (ScheduledFuture<?> f : futures) {
            // cancel(false) lets a run already in progress finish; its install step then sees
            // isClosed and does nothing.
            f.cancel(false);
        }
        futures.clear();
        // Taking the lock waits for any install in progress, so the set stopped below is the last
        // one installed.
        configUpdateLock.lock();
        try {
            for (JmxBeanPoller poller : nodePollersRef.get()) {
                poller.onStop();
            }
        } finally {
            configUpdateLock.unlock();
        }
    }

    /**
     * Returns the MixedConfigProvider when auto config is enabled, and the custom provider
     * otherwise.
     */
    ConfigProvider getConfigProvider() {
        return configProvider;
    }

    public void addJmxCorIdToVertex() {
        try {
            // Reads the remote JVM's system properties through a platform MXBean proxy on this
            // connection.
            RuntimeMXBean proxy = ManagementFactory.getPlatformMXBean(server, RuntimeMXBean.class);
            Map<String, String> sysprops = proxy.getSystemProperties();
            String jmxCorIdValue = sysprops.get("jmxCorId");

            // The id is recorded only when the remote property exists; otherwise the vertex info
            // is left unchanged.
            if(jmxCorIdValue != null) {
                nodeInfo.getAtcVertexInfo().setJmxCorId(jmxCorIdValue);
            }
        } catch (Exception e) {
            // Any failure is logged and ignored, so construction continues without the id.
            LOGGER.logDebugMessage("Exception while connecting to MBeanServer ");
        }
    }

    /**
     * Returns the field itself, so callers see and share the same map the config provider was
     * built with.
     */
    public Map<String, JmxCustomBeanConfig> getCustomBeanConfigLowercaseMap() {
        return customBeanConfigLowercaseMap;
    }
}
