package com.dorratra.introscope.agent.grizzly.imdg.hazelcast;

/**
 * HZ names for the different data structure used in this extension
 */
public enum DistributedObjectNames {

    // misc distributed objects 
    DISTRIBUTED_SCHEDULE_EXECUTOR_SERVICE ("scheduled-executor-service"),
    DISTRIBUTED_EXECUTOR_SERVICE ("executor-service"),
    GRIZZLY_EXECUTOR_SERVICE ("grizzly-executor-service"),
    
    // cluster wide distributed objects 
    CLUSTER_AGENT_NODE_STATS_MAP("clusterAgentNodeStatsMap"),
    CLUSTER_WIDE_PROBE_CONNECTION_MAP("clusterWideProbeConnectionsMap"),
    PROBE_NODE_MAPPING_MAP("probeNodeMappingMap"),  
    METRIC_REPORT_MAP("clusterAgentMetricReporterMap"),
    /**
     * Hazelcast looks up a distributed object by this string, so every member must use the same
     * value to share it.
     */
    ;

    private String name ;

    DistributedObjectNames (String name)
    {
        this.name = name ;    
    }

    public String getName()
    {
        return this.name ;    
    }

    /**
     * Returns the Hazelcast name, not the constant name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
