/*
 * Brings up an embedded Hazelcast member and wires the shared distributed structures into the
 * HazelcastServerInstance singleton. startServer builds the member: it loads the YAML config whose
 * path comes from CollectorAgentData, applies the Kubernetes namespace and service DNS settings,
 * sets the extension class loader, registers the membership and lifecycle listeners, and stores
 * the instance and local member in the singleton. initialize must run after a successful
 * startServer, because it reads the instance back from the singleton. It fetches the maps and
 * executors by their DistributedObjectNames and schedules the reporting tasks. It then builds the
 * DAOs and the cluster probe agent service, and reports the initial probe and member count
 * metrics.
 */
package com.dorratra.introscope.agent.grizzly.imdg.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.YamlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.map.IMap;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.dorratra.introscope.agent.grizzly.collector.CollectorAgentData;
import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.collector.ReportMetrics;
import com.dorratra.introscope.agent.grizzly.imdg.ClusterProbeAgentServiceInstance;
import com.dorratra.introscope.agent.grizzly.imdg.DistributedMemoryGridServer;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.AgentNodeStatsData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.MetricReportKey;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionData;
import com.dorratra.introscope.agent.grizzly.imdg.agent.data.ProbeConnectionKey;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterAgentNodeStatsDao;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.dao.ClusterWideProbeConnectionsDao;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.listener.HazelcastClusterMembershipListener;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.listener.NodeLifecycleListener;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.service.HazelcastClusterProbeAgentService;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.ClusterAgentProbeConnectionsReporterTask;
import com.dorratra.introscope.agent.grizzly.imdg.hazelcast.task.HazelcastLocalStatsMetricReporterTask;

import java.io.FileNotFoundException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Memory grid server backed by Hazelcast.
 */
public class HazelcastInMemoryDataGridServer implements DistributedMemoryGridServer {

    /**
     * Property name used to point the Kubernetes join config at a service; it is set only when a
     * service DNS value is configured.
     */
    private static final String SERVICE_DNS = "service-dns";

    /**
     * Two failures are caught here: a missing config file and a HazelcastException while starting
     * the member. Each is logged and makes the method return null instead of the singleton, so
     * callers must check for null before calling initialize.
     */
    @Override
    public HazelcastServerInstance startServer() {
        HazelcastInstance hazelcastInstance;

        // The YAML file path comes from agent data; YamlConfigBuilder throws FileNotFoundException
        // when that path does not exist.
        String applicationFilename = CollectorAgentData.getInstance().getDistributeMemoryConfigFile();
        Config config = null;

        try {
            // load hc yaml config
            config = new YamlConfigBuilder(applicationFilename).build();

        } catch (FileNotFoundException ex) {
            // The error is always logged; the full stack trace goes to the debug feedback only
            // when debug is enabled.
            ConnectionHolder.getInstance().logError("Hazelcast Server failed to start while loading config. Error: " + ex.getMessage());
            if (ConnectionHolder.getInstance().isDebugEnabled()) {
                ConnectionHolder.getInstance().getFeedback().debug("Hazelcast Server failed to start while loading config. Error: " + ex.getMessage(), ex);
            }
            return null;
        }

        // based on K8s namespace configuration, append to clustername
        String k8sNamespace = CollectorAgentData.getInstance().getNamespace();
        // A null or empty namespace leaves the cluster name exactly as the YAML set it.
        if (k8sNamespace != null && !k8sNamespace.isEmpty()) {
            ConnectionHolder.getInstance().logInfo("Hazelcast Server configured with Kubernetes namespace. It will be used postfix at cluster name. Namespace: " + k8sNamespace);

            String clusterName = config.getClusterName();
            if (clusterName != null) {
                // The namespace is appended after a dash, so cluster "grid" with namespace
                // "team-a" becomes "grid-team-a". Members in other namespaces then form separate
                // clusters. If the config has no cluster name, nothing is changed.
                config.setClusterName(clusterName + "-" + k8sNamespace);
            }
        }

        String k8sServiceDns = CollectorAgentData.getInstance().getK8sServiceDns();
        if (k8sServiceDns != null && !k8sServiceDns.isEmpty()) {
            ConnectionHolder.getInstance().logInfo("Hazelcast Server configured with Kubernetes service discovery. Service name: " + k8sServiceDns);

            // Enables Kubernetes-based member discovery and sets the service-dns property to the
            // configured name. This must happen before newHazelcastInstance, because the config is
            // read when the member is created.
            config.getNetworkConfig().getJoin().getKubernetesConfig().setEnabled(true).setProperty(SERVICE_DNS, k8sServiceDns);
        }

        // Everything from class loader setup through storing the member runs in one try block, so
        // a HazelcastException at any of these steps aborts startup with null.
        try {
            // get classloader and pass to hzConfig, to resolve in HC data struct
            config.setClassLoader(CollectorAgentData.getInstance().getExtensionClassLoader());

            // hz server instance
            hazelcastInstance = Hazelcast.newHazelcastInstance(config);

            // cluster changes listener
            hazelcastInstance.getCluster().addMembershipListener(new HazelcastClusterMembershipListener());

            // lifecycle changes listener
            hazelcastInstance.getLifecycleService().addLifecycleListener(new NodeLifecycleListener());

            // Listeners are registered before the instance is published to the singleton, so they
            // are in place before anything else can reach the instance through the singleton.
            Member localMember = hazelcastInstance.getCluster().getLocalMember();
            HazelcastServerInstance.getInstance().setHazelcastInstance(hazelcastInstance);
            // setLocalMember also derives the host, port and node key. The log line below reads
            // host and port from the singleton, so this call must come first.
            HazelcastServerInstance.getInstance().setLocalMember(localMember);

            ConnectionHolder.getInstance().logInfo("$$$$ Hazelcast Server started. Host [" + HazelcastServerInstance.getInstance().getHazelcastMemberHost() + "], Port ["
                    + HazelcastServerInstance.getInstance().getHazelcastMemberPort() + "], Instance: " + hazelcastInstance);
        } catch (HazelcastException hEx) {
            // Like a missing config file, a Hazelcast start failure is logged, with a debug trace
            // only when debug is enabled.
            ConnectionHolder.getInstance().logError("Hazelcast Server failed to start. Error: " + hEx.getMessage());
            if (ConnectionHolder.getInstance().isDebugEnabled()) {
                ConnectionHolder.getInstance().getFeedback().debug("Hazelcast Server failed to start. Error: " + hEx.getMessage(), hEx);
            }
            return null;
        }

        // On success the shared singleton is returned, now holding the live instance and local
        // member.
        return HazelcastServerInstance.getInstance();
    }

    /**
     * Every member runs this once after startServer. It relies on the singleton already holding
     * the instance; if it does not, it logs and returns without creating any distributed object or
     * task.
     */
    @Override
    public void initialize() {
        HazelcastInstance hazelcastInstance = HazelcastServerInstance.getInstance().getServerInstance();

        if (hazelcastInstance == null) {
            // Without a started instance nothing is wired, so the singleton's maps, executors and
            // DAOs stay null.
            ConnectionHolder.getInstance().logInfo("$$$$ Hazelcast Server is not started. Please verify");
            return;
        }

        // common key; its owner runs the cluster agent reporting task
        IMap<MetricReportKey, String> clusterAgentMetricMap = hazelcastInstance.getMap(DistributedObjectNames.METRIC_REPORT_MAP.getName());
        // putIfAbsent returns the prior value. Null means this member just stored its own agent
        // key under the shared key. For example, member A finds the key empty, stores its key and
        // gets null back; member B later gets A's key back.
        String previousAgentKey = clusterAgentMetricMap.putIfAbsent(MetricReportKey.getInstanceKey(), CollectorAgentData.getInstance().getAgentKey());

        // Map <AgentNodeKey, AgentNodeStatsData>
        IMap<AgentNodeKey, AgentNodeStatsData> clusterAgentNodeStatsMap = hazelcastInstance.getMap(DistributedObjectNames.CLUSTER_AGENT_NODE_STATS_MAP.getName());
        // The maps are stored in the singleton before the DAOs are built, because the DAO
        // constructors below read them back from the singleton.
        HazelcastServerInstance.getInstance().setClusterAgentNodeStatsMap(clusterAgentNodeStatsMap);

        // Map <ProbeConnectionKey, ProbeConnectionData>
        IMap<ProbeConnectionKey, ProbeConnectionData> clusterWideProbeConnectionsMap = hazelcastInstance.getMap(DistributedObjectNames.CLUSTER_WIDE_PROBE_CONNECTION_MAP.getName());
        HazelcastServerInstance.getInstance().setClusterWideProbeConnectionsMap(clusterWideProbeConnectionsMap);

        // distributed schedule executor service
        IScheduledExecutorService scheduledExecutorService = hazelcastInstance
                .getScheduledExecutorService(DistributedObjectNames.DISTRIBUTED_SCHEDULE_EXECUTOR_SERVICE.getName());
        // The scheduled executor is fetched by name, so every member that runs this gets the same
        // cluster-wide executor.
        HazelcastServerInstance.getInstance().setScheduledExecutorService(scheduledExecutorService);

        // distributed executor service
        IExecutorService executorService = hazelcastInstance.getExecutorService(DistributedObjectNames.DISTRIBUTED_EXECUTOR_SERVICE.getName());
        HazelcastServerInstance.getInstance().setExecutorService(executorService);

        // grizzly specific distributed executor service
        IExecutorService grizzlyExecutorService = hazelcastInstance.getExecutorService(DistributedObjectNames.GRIZZLY_EXECUTOR_SERVICE.getName());
        // A separate named executor is kept alongside the general one, so work submitted to it
        // goes to its own queue under its own name.
        HazelcastServerInstance.getInstance().setGrizzlyExecuteService(grizzlyExecutorService);

        // cluster agent - probe reporter task
        if (previousAgentKey == null) {
            // Only a member whose putIfAbsent returned null schedules this task. It runs on
            // whichever member owns the partition of the shared key, which need not be the member
            // that scheduled it. This task, and the per-member stats task below, waits 90 seconds
            // and then repeats every 30 seconds.
            scheduledExecutorService.scheduleOnKeyOwnerAtFixedRate(new ClusterAgentProbeConnectionsReporterTask(), MetricReportKey.getInstanceKey(), 90L, 30L, TimeUnit.SECONDS);
        }

        // every member will run this task
        scheduledExecutorService.scheduleOnMemberAtFixedRate(new HazelcastLocalStatsMetricReporterTask(), hazelcastInstance.getCluster().getLocalMember(), 90L, 30L, TimeUnit.SECONDS);

        // Cluster/Group data access object instances
        ClusterAgentNodeStatsDao agentNodeStatsDao = new ClusterAgentNodeStatsDao(HazelcastServerInstance.getInstance().getClusterAgentNodeStatsMap());
        // Both DAOs wrap the same distributed maps just stored, so reads and writes through them
        // go to the cluster-wide data.
        ClusterWideProbeConnectionsDao probeConnectionsDao = new ClusterWideProbeConnectionsDao(HazelcastServerInstance.getInstance().getClusterWideProbeConnectionsMap());

        // get cluster/group based probe agent service
        HazelcastClusterProbeAgentService clusterProbeAgentService = new HazelcastClusterProbeAgentService(agentNodeStatsDao, probeConnectionsDao);
        // set to server inst
        HazelcastServerInstance.getInstance().setAgentNodeStatsDao(agentNodeStatsDao);
        // The DAOs are also kept in the singleton so that other code can reach them without
        // rebuilding them.
        HazelcastServerInstance.getInstance().setProbeConnectionsDao(probeConnectionsDao);

        // set instance to the cluster-probe-agent service handler
        ClusterProbeAgentServiceInstance.getInstance().setClusterProbeAgentService(clusterProbeAgentService);
        // The service is read back right after it is set, so this first probe count report uses
        // the service built just above.
        ClusterProbeAgentServiceInstance.getInstance().getClusterProbeAgentService().reportProbeCountMetric();

        // report member count 
        int memberCount = 1;
        // The member count defaults to 1 and is replaced by the set size whenever getMembers
        // returns a set; that set includes this member.
        Set<Member> members = hazelcastInstance.getCluster().getMembers();
        if (members != null) {
            memberCount = members.size();
        }
        // The member count is written as an absolute value, not added to the previous one.
        ReportMetrics.getInstance().getMemGridMemberCountDataAccumulator().ILongCounterDataAccumulator_setValue(memberCount);

        ConnectionHolder.getInstance().logInfo("$$$$ Hazelcast Server initialized");
        // getAllHazelcastInstances lists the Hazelcast instances running in this JVM, not the
        // members of the cluster.
        ConnectionHolder.getInstance().logInfo("$$$$ Hazelcast Server all members [" + Hazelcast.getAllHazelcastInstances() + "]");
    }
}
