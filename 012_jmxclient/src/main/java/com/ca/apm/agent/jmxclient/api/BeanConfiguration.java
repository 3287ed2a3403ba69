/*
 * Builds and keeps current, for one JMX server connection, the set of bean pollers that report
 * configured MBean attributes and operations as metrics. A ConfigProvider supplies, per
 * ObjectName, the attribute and operation names to watch with their config elements. A rebuild
 * reads each bean's MBeanInfo, matches those names, creates subscribers whose listeners come from
 * the metric factories, and groups them into one JmxBeanPoller per bean. The first call to
 * getPollersForServerNode that finds no pollers runs or schedules the rebuild, and may schedule a
 * soft sync that rebuilds when the server's MBean count changes. Subscribers are cached by
 * formatted metric name across rebuilds, and close cancels the schedules and stops the installed
 * pollers under the lock the rebuild also takes.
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
 * Configures all jmx beans and attributes and operations of the same
 *
 * Various configuration for jmx bean is stored via {@link #configProvider }
 * Subscribers for bean's attributes/operations are stored as List {@link javax.management.ObjectName}
 */
public class BeanConfiguration {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    private final TaskExecutor taskExecutor;
    private final ConfigProvider configProvider;
    /**
     * Current poller set, replaced as a whole on each rebuild. It starts as an empty set so
     * readers never see null and getPollersForServerNode can test its size.
     */
    private final AtomicReference<Set<JmxBeanPoller>> nodePollersRef = new AtomicReference<>();
    /**
     * Set once the rebuild task has been run or scheduled, so later calls that find an empty
     * poller set do not schedule another copy of it.
     */
    private final AtomicBoolean submittedConfigTask = new AtomicBoolean();

    private final JmxMetricNameFormatter formatter;
    /**
     * MBean count recorded after each rebuild, or -1 when the count could not be read; the soft
     * sync compares the live count against this value.
     */
    public final AtomicInteger beanCount = new AtomicInteger();
    /**
     * Handles of the hard and soft sync schedules, kept so close can cancel them.
     */
    private final Set<ScheduledFuture<?>> futures = new HashSet<ScheduledFuture<?>>();

    /**
     * Subscribers keyed by formatted metric name. Nothing here clears it between rebuilds, so a
     * metric name seen before gets its earlier subscriber back instead of a new one.
     */
    private Map<String, JmxAttributeOperationSubscriber> metricMap = new ConcurrentHashMap<String, JmxAttributeOperationSubscriber>();

    /**
     * Held while a rebuild installs a new poller set and while close stops the installed pollers,
     * so those two steps never interleave.
     */
    private final Lock configUpdateLock = new ReentrantLock();
    /**
     * Checked by the rebuild task before taking the lock and again under it; once set, no new
     * poller set is installed.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean();

    /**
     * Returns, per bean, a map from attribute or operation name to the config elements for that
     * name; createSubscribersMap looks up both kinds of name in the same inner map.
     */
    interface ConfigProvider {
        Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig();
    }

    /**
     * Pairs a JMX attribute's Java value class with a default metric type; the listener builders
     * pass getValueTypeClass to the factory's isSupportedType.
     */
    public enum AttributeValueType {
        LONG(Long.class, MetricType.COUNTER),
        INTEGER(Integer.class, MetricType.COUNTER),
        FLOAT(Integer.class, MetricType.COUNTER),
        DOUBLE(Integer.class, MetricType.COUNTER),
        STRING(String.class, MetricType.STRING),
        BOOLEAN(Boolean.class, MetricType.BOOLEAN);

        private Class<?> valueType;
        private MetricType defaultMetricType;


        AttributeValueType(Class<?> valueType) {
            this.valueType = valueType;
        }

        AttributeValueType(Class<?> valueType, MetricType metricType) {
            this.valueType = valueType;
            this.defaultMetricType = metricType;
        }

        public Class<?> getValueTypeClass() {
            return this.valueType;
        }

        public MetricType getDefaultMetricType() {
            return this.defaultMetricType;
        }
    }

    /**
     * Maps the type string reported by MBeanAttributeInfo.getType to a value type. A type string
     * not listed here, such as javax.management.openmbean.CompositeData, looks up as null, and the
     * listener builders then drop the attribute unless its element names a loadable value
     * transformer.
     */
    public static final Map<String, AttributeValueType> SUPPORTED_VALUE_TYPES = new HashMap<String, AttributeValueType>();
    static {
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
     * This node's custom bean configs, bound to its own server. Keys are lowercase object names.
     */
    private final Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap =
            new HashMap<String, JmxCustomBeanConfig>();

    /**
     * Assigns server and nodeInfo first because addJmxCorIdToVertex and the config providers built
     * below read them. With auto-config on, a query built from the white-list and black-list
     * patterns and the blacklisted names is handed, together with the custom provider and the
     * custom bean map, to a MixedConfigProvider; otherwise the custom provider alone is used.
     */
    public BeanConfiguration(MBeanServerConnection server,  JmxNodeInfo nodeInfo,
                             Set<ObjectName> blackListedBeans, TaskExecutor taskExecutor) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.taskExecutor = taskExecutor;
        this.formatter = new BasicJmxMetricNameFormatter(nodeInfo);
        nodePollersRef.set(Collections.<JmxBeanPoller>emptySet());

        // Supplies the auto-config flag, the config module paths and the white-list and black-list
        // patterns used below.
        JmxMetricInfo metricInfo = nodeInfo.getMetricInfo(); // holds info about which files to use for configuring metrics

        boolean autoConfigEnabled = metricInfo.isAutoConfigEnabled();
        CustomConfigProvider customConfig = new CustomConfigProvider(server, nodeInfo, metricInfo.getConfigModulePaths());

        // A failure inside is logged and does not stop construction.
        addJmxCorIdToVertex();


        if (autoConfigEnabled) {
            QueryExp queryExp = Utils.jmxQueryExp(metricInfo.getWhiteListPatterns(), metricInfo.getBlackListPatterns(),blackListedBeans);
            configProvider = new MixedConfigProvider(server, nodeInfo, queryExp, customConfig, customBeanConfigLowercaseMap);
        } else {
            configProvider = customConfig;
        }


        // Keys are lowercase object names; the three Spring Boot endpoint names share one
        // MetricsBeanConfig instance, which is given this object.
        MetricsBeanConfig customBeanConfig = new MetricsBeanConfig(server, nodeInfo, this);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=metrics,type=endpoint", customBeanConfig);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=metricsendpoint,type=endpoint", customBeanConfig);
        customBeanConfigLowercaseMap.put("org.springframework.boot:name=dumpendpoint,type=endpoint", customBeanConfig);

        customBeanConfigLowercaseMap.put("websphere:feature=kernel,name=serverendpointcontrol" , new WebsphereBeanConfig(server) );

        // Unlike the shared factories in ListenerFactoriesRepo, this factory is made per node
        // because it takes the executor and this node's polling interval.
        this.integerPercentageFactory = new ListenerFactoriesRepo.IntegerPercentageMetricFactory<Number>(Number.class, taskExecutor, Configuration.getPollingIntervalMillis(nodeInfo));

    }

    /**
     * Same as the main constructor with no blacklisted beans.
     */
    public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, TaskExecutor taskExecutor) {
        this(server, nodeInfo, Collections.<javax.management.ObjectName>emptySet(), taskExecutor);
    }

    /**
     * Returns the installed pollers at once when there are any. Otherwise, on the first such call,
     * it builds the rebuild task and either schedules it or runs it inline, then returns whatever
     * is installed by then. With hard sync the task runs on the executor, so this call may still
     * return an empty set; without it the task runs in this thread and the result already holds
     * the new pollers.
     */
    public Set<JmxBeanPoller> getPollersForServerNode() {
        Set<JmxBeanPoller> pollers = nodePollersRef.get();
        if (pollers.size() > 0) {
            return pollers;
        }
        if(!submittedConfigTask.get()) {
            // we need to do this only once
            try {
                final Runnable configTask = new Runnable() {
                    @Override
                    public void run() {
                        // A scheduled run that starts after close does nothing.
                        if (isClosed.get()) { // No need to proceed further if closed.
                            return;
                        }
                        // Read before the lock so the removed set below is computed against
                        // exactly the pollers this run is replacing.
                        final Set<JmxBeanPoller> prevPollers = nodePollersRef.get();
                        configUpdateLock.lock();
                        try{
                            // Checked again under the lock because close may have set the flag
                            // after the first check; close then takes the same lock and stops
                            // whichever set is installed.
                            if(!isClosed.get()){
                                nodePollersRef.set(createJmxBeanPollers());
                            }
                        } finally {
                            configUpdateLock.unlock();
                        }

                        // Recorded after every rebuild, including one started by the soft sync, so
                        // the soft sync stays quiet until the count moves again. Example:
                        // beanCount is 120, the server now reports 125, the soft sync runs this
                        // task and beanCount becomes 125.
                        beanCount.set(getMbeanCount());

                        // Element 0 holds pollers that were in the old set but not in the new one;
                        // only those are stopped here, and this task does not start the new
                        // pollers.
                        Set<JmxBeanPoller>[] diffSets = Utils.getDifferenceAsPairOfSets(prevPollers, nodePollersRef.get());

                        Set<JmxBeanPoller> removed = diffSets[0];
                        if (! removed.isEmpty()) {
                            // We need to stop all the removed pollers
                            LOGGER.logDebugMessage("JMX Configuration Reset. Stopping invalid pollers.");
                            for (JmxBeanPoller poller : removed) {
                                poller.onStop();
                            }
                        }
                    }
                };

                // Hard sync runs the task at once (delay 0) and then at a fixed rate, with the
                // period in seconds taken from this node's configuration.
                if (Configuration.isHardSyncEnabled()) {
                    long period = Configuration.getHardSyncInterval(nodeInfo);
                    futures.add(taskExecutor.scheduleAtFixedRate(configTask, 0, period, TimeUnit.SECONDS));
                } else {
                    configTask.run();
                }

                // Soft sync reads only the MBean count on each tick and runs the full task only
                // when the count differs; its first check waits one interval.
                if (Configuration.isSoftSyncEnabled()) {

                    final Runnable softSyncTask = new Runnable() {
                        @Override public void run() {
                            final int count = getMbeanCount();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.logDebugMessage("Mbean count for jmx server '" + nodeInfo.getHostPort() + "' : " + count);
                            }
                            // If the count read fails both now and at the last rebuild, both
                            // values are -1 and no rebuild happens.
                            if (count != beanCount.get()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.logDebugMessage("JMX Configuration Reset for jmx server " + nodeInfo.getHostPort());
                                }
                                configTask.run();
                            }
                        }
                    };
                    futures.add(
                            taskExecutor.
                                    scheduleAtFixedRate(softSyncTask, Configuration.getSoftSyncInterval(),
                                            Configuration.getSoftSyncInterval(), TimeUnit.SECONDS));
                }
                // Set only after scheduling succeeded; if anything above throws, the flag stays
                // false and a later call that finds no pollers tries again.
                submittedConfigTask.set(true);
            } catch (Exception e) {
                LOGGER.logDebugMessage(e.getMessage(), e);
            }
        }
       return nodePollersRef.get();
    }

    /**
     * Returns -1 on an I/O failure so the sync code can still compare counts without handling the
     * exception.
     */
    private int getMbeanCount(){
        try {
            return server.getMBeanCount();
        } catch (IOException e) {
            LOGGER.logDebugMessage("Error while fetching mbean count", e);
            return -1;
        }
    }

    /**
     * Creates one poller per key of the subscriber map, including beans whose subscriber list is
     * empty.
     */
    private Set<JmxBeanPoller> createJmxBeanPollers() {
        Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = createSubscribersMap();
        // An empty map gives an empty poller set; the rebuild task then installs it and stops
        // every poller of the previous set as removed.
        if (suscribersMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<JmxBeanPoller> beanPollers = new HashSet<>();
        // we have all the subscribers, now create the jmx bean pollers
        for ( Map.Entry<ObjectName, List<JmxAttributeOperationSubscriber>> entry : suscribersMap.entrySet() ) {
            beanPollers.add( new JmxBeanPoller( entry.getKey(), entry.getValue() ) );
        }
        return beanPollers;
    }


    /**
     * Builds ObjectName -> subscribers for one rebuild. A bean whose MBeanInfo read throws is
     * skipped, and the loop goes on with the remaining beans. A bean with no config map
     * still gets an entry with an empty list.
     */
    private Map<ObjectName, List<JmxAttributeOperationSubscriber>> createSubscribersMap() {
        Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = new HashMap<ObjectName, List<JmxAttributeOperationSubscriber>>();
        Map<ObjectName, Map<String, Set<BeanConfigElement>>> configElements = configProvider.getConfig();
        Set<ObjectName> names = configElements.keySet();
        // Returns an immutable empty map; the caller only reads it.
        if (configElements.size() == 0) {
            LOGGER.logDebugMessage("No Mbeans found that match the filter criteria");
            return Collections.emptyMap();
        }

        // An exception escaping the per-bean handling ends the loop, and the entries for beans
        // already processed are still returned.
        try {
            for (ObjectName name: names) {
                // Both start as the bean's own name and are passed to the Cassandra alias helpers
                // below.
                ObjectName cassandraReadName = name;
                ObjectName cassandraWriteName = name;
                Map<String, Set<BeanConfigElement>> atConfigMap = configElements.get(name);
                List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<JmxAttributeOperationSubscriber>();
                MBeanInfo beanInfo;
                try {
                    // The metadata is read first; if that read throws, the bean is skipped and
                    // gets no entry at all.
                    beanInfo = server.getMBeanInfo(name);
                } catch (Exception e) {
                    LOGGER.logDebugMessage("Error reading MBeanInfo for object - " + name + " : " + e.getMessage());
                    continue;
                }
                // A bean with no config map is still added below with an empty subscriber list.
                if (atConfigMap != null) {
                    MBeanAttributeInfo[] atInfos = beanInfo.getAttributes();
                    for (MBeanAttributeInfo atInfo : atInfos) {
                        // Every attribute is read once here; one whose read throws or returns null
                        // gets no subscriber in this rebuild and is picked up only by a later
                        // rebuild in which it has a value.
                        Object value = null;
                        try {
                            value = server.getAttribute(name, atInfo.getName());
                        } catch (Exception e) {
                            LOGGER.logDebugMessage("Error creating Subscriber for object - " + name
                                            + ", attribute - " + atInfo.getName() + " : " + e.getMessage()
                            );
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.logTraceMessage(e.getMessage(), e);
                            }
                            continue;
                        }
                        if (value == null)
                            continue;
                        // The inner map is keyed by attribute name, so only attributes named in
                        // the config get subscribers even though all of them were read above.
                        Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());
                        if (atConfigElements != null) {
                            subscribers.addAll( createAttributeSubscribers(name, beanInfo, atInfo, atConfigElements) );

                            // For beans whose class name contains "cassandra", the alias helper
                            // may add extra subscribers under the aliased object names to this
                            // same list.
                            if ( ! (beanInfo.getClassName() == null ) && beanInfo.getClassName().contains("cassandra") ) {
                                createAliasSubscribersForCassandraDB(subscribers, name, beanInfo, atInfo,
                                        atConfigElements, cassandraReadName, cassandraWriteName);
                            }
                        }
                    }
                    // Operations get no value check here; getOperationSubscriber invokes each
                    // matched operation once to test it.
                    MBeanOperationInfo[] opInfos = beanInfo.getOperations();
                    for (MBeanOperationInfo opInfo : opInfos) {
                        Set<BeanConfigElement> opConfigElements = atConfigMap.get(opInfo.getName());
                        if (opConfigElements != null) {
                            subscribers.addAll ( createOperationSubscribers(name, beanInfo , opInfo, opConfigElements) );
                        }
                    }
                }
                suscribersMap.put (name, subscribers);

                // For the two Cassandra latency beans the same subscriber list is also put under
                // the name held in cassandraReadName or cassandraWriteName.
                if ( ! (beanInfo.getClassName() == null ) && beanInfo.getClassName().contains("cassandra") ) {
                    addCassandraAliasBeanToMap(suscribersMap, subscribers, name, cassandraReadName, cassandraWriteName);
                }
            }

        } catch (Exception e) {
            LOGGER.logDebugMessage("Got exception while creating subscribers for jmx server: " + nodeInfo.getHost(), e);
        }
        return suscribersMap;

    }

    /* Currently there are two cassandra mbeans org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency
     * org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency which are aliased to
     * "org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Read TotalLatency" and
     * "org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Write TotalLatency"
     */

    private void createAliasSubscribersForCassandraDB(List<JmxAttributeOperationSubscriber> subscribers, ObjectName name, MBeanInfo beanInfo,
                                              MBeanAttributeInfo atInfo, Set<BeanConfigElement> atConfigElements, ObjectName cassandraReadName, ObjectName cassandraWriteName) {
        // For the Cassandra read and write TotalLatency beans only, builds a second set of
        // attribute subscribers whose ObjectName is the aliased name from the comment above, so
        // the formatter produces metric names from the alias. Any other bean adds nothing, and an
        // exception while building the alias is logged and ignored.
        try {
            String currObjectName = (name != null) ? name.toString() : "";

            if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency".equals(currObjectName)) {
                cassandraReadName = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Read TotalLatency");
                subscribers.addAll ( createAttributeSubscribers(cassandraReadName, beanInfo, atInfo, atConfigElements) );
            }

            if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency".equals(currObjectName)) {
                cassandraWriteName = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Write TotalLatency");
                subscribers.addAll(createAttributeSubscribers(cassandraWriteName, beanInfo, atInfo, atConfigElements));
            }
        } catch (Exception ex) {
            LOGGER.logDebugMessage("Got exception while creating cassandra alias subscribers for jmx server: " + ex);
        }
    }

    private void addCassandraAliasBeanToMap(Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap,
             List<JmxAttributeOperationSubscriber> subscribers, ObjectName name, ObjectName cassandraReadName, ObjectName cassandraWriteName) {

        // Puts the given list under the alias key only when name is one of the two Cassandra
        // latency beans; for any other bean the map is left as it is.
        String currObjectName = (name != null) ? name.toString() : "";
        if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency".equals(currObjectName)) {
            suscribersMap.put(cassandraReadName, subscribers);
        }

        if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency".equals(currObjectName)) {
            suscribersMap.put(cassandraWriteName, subscribers);
        }
    }

    private Set<JmxAttributeOperationSubscriber> createAttributeSubscribers(ObjectName name, MBeanInfo beanInfo, MBeanAttributeInfo atInfo,
                                                                            Set<BeanConfigElement> elements ) {
        // Collects one subscriber per config element and drops elements for which
        // getAttributeSubscriber returns null. Being a set, two elements that resolve to the same
        // cached subscriber contribute it once.
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {
            JmxAttributeOperationSubscriber e = getAttributeSubscriber ( element, name, beanInfo, atInfo);
            if (e != null ) {
                subscribers.add( e );
            }
        }
        return subscribers;
    }

    private JmxAttributeOperationSubscriber getAttributeSubscriber(BeanConfigElement element,
                                                                           ObjectName objectName,
                                                                           MBeanInfo beanInfo,
                                                                           MBeanAttributeInfo atInfo) {
        // Builds or reuses the subscriber for one attribute and one config element; an element
        // without a metric type is skipped.
        MetricType metricType = element.getMetricTypeEnum();
        if (metricType == null) {
            return null;
        }
        // Null for a type string not listed in SUPPORTED_VALUE_TYPES; the listener builders decide
        // what that means.
        AttributeValueType attValueType = SUPPORTED_VALUE_TYPES.get(atInfo.getType());

        String metricName = formatter.format(element.getMetricName(), element.getObjectName(), objectName, beanInfo, atInfo, null);
        // The formatted metric name is the cache key: a hit returns the cached subscriber as is,
        // even when it was created for another ObjectName or attribute.
        if (metricMap.get(metricName ) != null) {
            return metricMap.get(metricName);
        }
        MetricValueListener<?> listener = null;
        if ( MetricType.COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, attValueType);
        } else if ( MetricType.INTEGER_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_INTEGER_COUNTER_FACTORY, metricName, element, attValueType);
        } else if ( MetricType.INTEGER_PERCENTAGE == metricType) {
            listener = createNumberMetricListener(this.integerPercentageFactory, metricName, element, attValueType);
        } else if ( MetricType.INTERVAL_COUNTER == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, attValueType);
        } else if ( MetricType.RATE == metricType) {
            listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, attValueType);
        } else if ( MetricType.STRING == metricType || MetricType.STRING_EVENT==metricType) {
            listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, attValueType);
        }
        // Reached for metric types without a branch above, such as BOOLEAN, and when a listener
        // builder rejects the value type; nothing is cached then, so the next rebuild tries again.
        if(listener == null){
            return null;
        }
        AttributeSubscriber subscriber = new AttributeSubscriber(objectName, atInfo.getName(), listener);
        metricMap.put(metricName, subscriber ) ;
        return subscriber;
    }

    private Collection<? extends JmxAttributeOperationSubscriber> createOperationSubscribers(ObjectName name, MBeanInfo beanInfo,
    		MBeanOperationInfo opInfo, Set<BeanConfigElement> elements) {
        // Same collection rule as createAttributeSubscribers, applied to one operation.
        Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
        for (BeanConfigElement element : elements) {

        	JmxAttributeOperationSubscriber e = getOperationSubscriber(element,  name,  beanInfo, opInfo) ;
        	if (e!=null ) {
        		subscribers.add(e);
        	}
        }
        return subscribers;
    }

    /**
     * Turns one operation config element into a subscriber. The configured parameter strings must
     * match the signature's length and are converted per declared type; the operation is then
     * invoked once, and any conversion or invocation failure drops the element. The metric name
     * cache is consulted only after that call, so the invocation happens on every rebuild, even
     * for a cached metric.
     */
    private JmxAttributeOperationSubscriber getOperationSubscriber(BeanConfigElement element, ObjectName name,
			MBeanInfo beanInfo, MBeanOperationInfo opInfo) {
    	// First see if the operation is to be run at all
    	if (element.getOperationName()==null)
    		return null ;

    	// Example: signature (String, long) with config parameters ["n/a", "30"] passes with 2 ==
    	// 2; a config with no parameter list counts as 0 and matches only no-argument operations.
    	int paramsCount = opInfo.getSignature().length ;
    	int paramsCountInConfig = (element.getOperationParameters()==null ? 0 : element.getOperationParameters().size()) ;
    	if (paramsCount != paramsCountInConfig)
    		return null ;
    	// Filled in step: opSig holds the declared type names and opParams the converted values;
    	// both are stored in the OperationSubscriber.
    	String [] opSig =  new String[paramsCount] ;
    	Object [] opParams =  new Object[paramsCount] ;

    	try {
        	// Conversion by declared type: String passes through with "n/a" meaning empty;
        	// java.util.List and String[] split on commas, "n/a" giving an empty one; long uses
        	// Long.parseLong, so "n/a" throws and drops the element; boolean uses
        	// Boolean.parseBoolean, so anything but "true" in any case is false. Any other type
        	// returns null.
        	for (int i=0; i<paramsCount ; i++) {
        		opSig[i] = opInfo.getSignature()[i].getType() ;
        		String param = element.getOperationParameters().get(i) ;

        		// Now convert the string parameter in to the actual object for passing
        		// Right now we provide support only for a simple set of formats
        		if (opSig[i].equalsIgnoreCase(String.class.getName()))
        			opParams[i] = (param.equalsIgnoreCase("n/a")?"":param) ;
        		else if (opSig[i].equalsIgnoreCase(List.class.getName()))
        			opParams[i] = (param.equalsIgnoreCase("n/a")? (new ArrayList<String>()):((new ArrayList<String>(Arrays.asList(param.split(","))))));
        		else if (opSig[i].equalsIgnoreCase((new String[0]).getClass().getName()))
        			opParams[i] = (param.equalsIgnoreCase("n/a")?new String[0]:(param.split(","))) ;
        		else if (opSig[i].equalsIgnoreCase(long.class.getName()))
        			opParams[i] = Long.parseLong(param) ;
        		else if (opSig[i].equalsIgnoreCase((new long[0]).getClass().getName())) {
        			// "n/a" is tested before splitting; otherwise each comma-separated piece must
        			// parse as a long, or the whole element is dropped. Example: "5,10" gives {5,
        			// 10}.
        			if (param.equalsIgnoreCase("n/a")) {
        				opParams[i] = new long[0] ;
        			} else {
        				String[] splitParam = (param.split(",")) ;
        				long[] paramLongs = new long[splitParam.length] ;
        				int j=0 ;
        				for (String p : splitParam) {
        					paramLongs[j] = Long.parseLong(p) ;
        					j++ ;
        				}
        				opParams[i] = paramLongs; 
        			}
        		}
        		else if (opSig[i].equalsIgnoreCase(boolean.class.getName()))
        			opParams[i] = Boolean.parseBoolean(param) ;
        		else return null ;	// We don't know how to handle this case yet
        		}

            // Called here to check that the operation runs with these arguments; its return value
            // is not kept, and any exception, including a parse failure above, makes the method
            // return null.
            server.invoke(name, element.getOperationName(), opParams, opSig) ;
    	} catch (Exception e) {
    		return null ;
    	}

        MetricType metricType = element.getMetricTypeEnum();
        // A null metric type is accepted only for multi-value elements, which get an adaptor below
        // instead of a typed factory.
        if (metricType == null && element.isSingleValueTransfomer()) {
            return null;
        }
        String metricName = formatter.format(element.getMetricName(), element.getObjectName(), name, beanInfo, null, opInfo);
        if (metricMap.get(metricName ) != null) {
            return metricMap.get(metricName);
        }
        MetricValueListener<?> listener = null;

        // Now we have a choice to explicitly provide the transformer (with additional features)
        // or allow the default transformation as a single value
        if (!element.isSingleValueTransfomer()) {
        	if (element.getValueTransformer() != null) {
        		MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
        		listener = new MultiValueAdaptor(transformer,metricName);
        	} else listener = new ActuatorAdapter(metricName, nodeInfo.getMetricInfo());
        } else {
	        if ( MetricType.COUNTER == metricType) {
	            listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
	        } else if ( MetricType.INTERVAL_COUNTER == metricType) {
	            listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
	        } else if ( MetricType.RATE == metricType) {
	            listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, AttributeValueType.LONG);
	        } else if ( MetricType.STRING == metricType || MetricType.STRING_EVENT==metricType) {
	            listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, AttributeValueType.STRING);
	        } else if ( MetricType.BOOLEAN == metricType) {
	            listener = createBooleanMetricListener(ListenerFactoriesRepo.BOOLEAN_FACTORY, metricName, element, AttributeValueType.BOOLEAN);
	        }
        }
        // Reached for a single-value element whose metric type has no branch above, such as
        // INTEGER_COUNTER or INTEGER_PERCENTAGE, or when a builder rejects the value type.
        if(listener == null){
            return null;
        }

        OperationSubscriber subscriber = new OperationSubscriber(name, element.getOperationName(),opSig,opParams,listener);
        metricMap.put(metricName, subscriber ) ;
        return subscriber;
	}

	/**
	 * Builds a numeric listener. A configured value transformer that Utils can instantiate wins:
	 * the factory's listener is wrapped in the generic numeric adaptor without any check of the
	 * value type. Otherwise the value type must be known and supported by the factory, and at most
	 * one simple transform is added, chosen in order: a factor other than 1.0, then an addition
	 * other than 0.0, then a special transformer.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private  MetricValueListener<?> createNumberMetricListener(
                                                               ListenerFactoriesRepo.MetricValueListenerFactory<Number> fac,
                                                               String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        if (element.getValueTransformer() != null ) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null ) {
                return ListenerFactoriesRepo.GENERIC_NUMERIC_ADAPTOR_FACTORY.createMetricListener(transformer,
                        fac.createMetricListener(metricName)
                );
            }
        }
        if(attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() +
                                ", attribute: " + element.getAttribute() +  ". Ignoring it for metric reporting.");
            return null;
        }

        MetricValueListener<Number> listener = null;
        if (fac.isSupportedType(attValueType.getValueTypeClass())) {
            listener = fac.createMetricListener(metricName);
            MetricValueTransformer<Number, Number> transformer = null;
            if (element.getValueFactor() != 1.0) {
                transformer = new ValueMultiplier<Number>(element.getValueFactor());
            } else if (element.getValueAddition() != 0.0 ) {
                // The addition is truncated to an int, so 2.7 adds 2. By the order above, a factor
                // of 0.001 together with an addition of 5 applies only the multiplier.
                transformer = new ValueAdder<Number>((int) element.getValueAddition());
            } else if (element.getValueSpecialTransformer() != null ) {
                transformer = element.getValueSpecialTransformer();
            }
            if (transformer !=null) {
                listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(transformer, listener);
            }
        } else {
            LOGGER.logWarningMessage("Incorrect metric type configured for bean: "
                            + element.getObjectName()
                            + ". It does not support value type:"
                            + attValueType.getValueTypeClass()
            );
            return null;
        }
        return listener;
    }

	/**
	 * Follows the numeric builder's order: a loadable value transformer wraps the listener in the
	 * generic string adaptor; otherwise the value type must be known and accepted by the string
	 * factory, and no further transform is added.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private  MetricValueListener<?> createStringMetricListener ( ListenerFactoriesRepo.MetricValueListenerFactory<String> fac, String metricName,
		BeanConfigElement element, AttributeValueType attValueType) {
        if (element.getValueTransformer() != null ) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null ) {
                return ListenerFactoriesRepo.GENERIC_STRING_ADAPTOR_FACTORY.createMetricListener(transformer,
                        fac.createMetricListener(metricName)
                );
            }
        }
        if(attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() +
                    ", attribute: " + element.getAttribute() +  ". Ignoring it for metric reporting.");
            return null;
        }
		if (fac.isSupportedType(attValueType.getValueTypeClass())) {
			MetricValueListener<String> listener = fac.createMetricListener(metricName);
            return listener;
		} else {
		    LOGGER.logWarningMessage("Incorrect metric type configured for bean: "
		            + element.getObjectName()
		            + ". It does not support value type:"
		            + attValueType.getValueTypeClass()
		    );
		}
        return null;
	}


	/**
	 * Same as the string builder but for boolean values; its transformer wrapper comes from a new
	 * AdaptorFactory instance rather than a shared one.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private  MetricValueListener<?> createBooleanMetricListener ( ListenerFactoriesRepo.MetricValueListenerFactory<Boolean> fac,
	        String metricName, BeanConfigElement element, AttributeValueType attValueType) {
        if (element.getValueTransformer() != null ) {
            MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
            if (transformer != null ) {
                return new ListenerFactoriesRepo.AdaptorFactory<Object, Boolean>().createMetricListener(transformer,
                        fac.createMetricListener(metricName)
                );
            }
        }
        if(attValueType == null) {
            LOGGER.logWarningMessage("Noticed Unsupported value type for bean: " + element.getObjectName() +
                    ", attribute: " + element.getAttribute() +  ". Ignoring it for metric reporting.");
            return null;
        }
		if (fac.isSupportedType(attValueType.getValueTypeClass())) {
			MetricValueListener<Boolean> listener = fac.createMetricListener(metricName);
            return listener;
		} else {
		    LOGGER.logWarningMessage("Incorrect metric type configured for bean: "
		            + element.getObjectName()
		            + ". It does not support value type:"
		            + attValueType.getValueTypeClass()
		    );
		}
        return null;
	}
	/**
	 * Sets the closed flag first so sync runs that start afterwards return early and a running
	 * rebuild does not install a new set. cancel(false) lets a run in progress finish; that run's
	 * install is either blocked by the flag or completes before close takes the lock, and close
	 * then stops the installed pollers.
	 */
	void close() {
	    isClosed.set(true);
	    for( ScheduledFuture<?> f : futures) {
	        f.cancel(false);
	    }
	    futures.clear();
	    configUpdateLock.lock();
	    try{
	        for (JmxBeanPoller poller : nodePollersRef.get()) {
	            poller.onStop();
	        }
	    } finally {
	        configUpdateLock.unlock();
	    }
	}

	/**
	 * Package-private accessor for the provider chosen in the constructor.
	 */
	ConfigProvider getConfigProvider () {
		return configProvider ;
	}

    /**
     * Assigned last in the main constructor; getAttributeSubscriber uses it for INTEGER_PERCENTAGE
     * metrics.
     */
    public final ListenerFactoriesRepo.MetricValueListenerFactory<Number> integerPercentageFactory;

    /**
     * Adding Jmx Cor ID to vertex info object
     */
    public void addJmxCorIdToVertex(){
        // Reads the monitored JVM's system properties through a RuntimeMXBean proxy over this
        // connection and, when they define jmxCorId, stores that value on the node's vertex info.
        // Any failure is logged at debug level and ignored, so construction goes on without the
        // id.
        try {
            final RuntimeMXBean proxy = ManagementFactory.getPlatformMXBean(server, RuntimeMXBean.class);
            final Map<String, String> sysprops = proxy.getSystemProperties();
            final String jmxCorIdValue = sysprops.get("jmxCorId");
            if (jmxCorIdValue != null)
                nodeInfo.getAtcVertexInfo().setJmxCorId(jmxCorIdValue);
        } catch (Exception e) {
            LOGGER.logDebugMessage("Exception while connecting to MBeanServer ");
        }

    }
    /**
     * Map of custom bean configurations keyed by lowercase object name
     * @return customBeanConfigLowercaseMap
     */
    public Map<String, JmxCustomBeanConfig> getCustomBeanConfigLowercaseMap() {
      // Returns the live map, not a copy; its keys are lowercase object names, so a name must be
      // lowercased before lookup.
      return customBeanConfigLowercaseMap;
    }

}
