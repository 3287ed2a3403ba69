/*
 * Holds the current instance id for a route together with a history of the ids it replaced. A null
 * or empty id is never stored in the history and never replaces the current id.
 */
package com.dorratra.introscope.agent.grizzly.connections;

import java.util.ArrayList;
import java.util.List;

public class RouteInstanceData {

    private List<String> instances = new ArrayList<>();
    private String route;
    private String instanceId;

    public RouteInstanceData(String route, String instanceId) {
        this.route = route;
        this.instanceId = instanceId;
    }

    /**
     * The old current id moves into the history, unless it was null or empty, before the new one
     * takes its place.
     */
    public void updateInstanceId(String instanceId) {
        if (instanceId == null || instanceId.isEmpty()) return;
        addInstanceId(this.instanceId);
        this.instanceId = instanceId;
    }

    public void addInstanceId(String instanceId) {
        if (instanceId == null || instanceId.isEmpty()) return;
        instances.add(instanceId);
    }

    /**
     * Only the history is searched, so the current instance id is not reported as existing unless
     * it was also added earlier.
     */
    public boolean exists(String instanceId) {
        if (instanceId == null || instanceId.isEmpty()) return false;
        return instances.contains(instanceId);
    }

    /**
     * Counts history entries, and duplicates are counted each time they were added.
     */
    public int getCount() {
        return instances.size();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getRoute() {
        return route;
    }

    public List<String> getInstances() {
        return instances;
    }

    @Override
    public String toString() {
        return "RouteInstanceData{" +
            "route='" + route + '\'' +
            ", instanceId='" + instanceId + '\'' +
            ", oldInstanceIds=" + instances +
            '}';
    }
}
