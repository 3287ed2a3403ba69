package com.dorratra.introscope.agent.grizzly.imdg;

/**
 * Singleton holding the cluster probe agent service
 *
 */
public class ClusterProbeAgentServiceInstance {

    /**
     * The instance is created eagerly at class load, so getInstance never returns null and needs
     * no locking.
     */
    private static final ClusterProbeAgentServiceInstance INSTANCE = new ClusterProbeAgentServiceInstance();

    /**
     * This stays null until setClusterProbeAgentService is called. Callers of the getter must
     * handle a null service.
     */
    private ClusterProbeAgentService clusterProbeAgentService;

    /**
     * constructor
     */
    private ClusterProbeAgentServiceInstance() {
        // empty constructor
    }

    /**
     * Gets the instance of the singleton for the Cluster Probe Agent Service
     *
     * @return the singleton instance
     */
    public static ClusterProbeAgentServiceInstance getInstance() {
        return INSTANCE;
    }

    /**
     * returns the ClusterProbeAgentService instance
     *
     * @return the ClusterProbeAgentService instance
     */
    public ClusterProbeAgentService getClusterProbeAgentService() {
        return clusterProbeAgentService;
    }

    /**
     * sets the ClusterProbeAgentService instance.
     *
     * @param clusterProbeAgentService the clusterProbeAgentService to set
     */
    public void setClusterProbeAgentService(ClusterProbeAgentService clusterProbeAgentService) {
        this.clusterProbeAgentService = clusterProbeAgentService;
    }
}
