/*
 * Message-service contract for an alert extension. Listeners register and deregister for inventory
 * changes, status changes, alert messages and Enterprise Manager lifecycle events. Callers pull
 * snapshots that narrow from management module to agent to alert definition to metric definition.
 * Listeners are plain InvocationHandler objects, which receive each call reflectively as a Method
 * and an argument array rather than through a typed consumer interface.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.lang.reflect.InvocationHandler;

public interface IAlertExtendedManagerBean extends IMessageService {

    /**
     * Each register method has a deregister counterpart that takes the same kind of handler;
     * inventory is split into management modules, agents and alert definitions.
     */
    void registerManModInventoryUpdates(InvocationHandler inventoryConsumer) throws ConnectionException;
    void deregisterManModInventoryUpdates(InvocationHandler  inventoryConsumer) throws ConnectionException;
    void registerAgentInventoryUpdates(InvocationHandler inventoryConsumer) throws ConnectionException;
    void deregisterAgentInventoryUpdates(InvocationHandler inventoryConsumer) throws ConnectionException;
    void registerAlertDefnInventoryUpdates(InvocationHandler inventoryConsumer) throws ConnectionException;
    void deregisterAlertDefnInventoryUpdates(InvocationHandler inventoryConsumer) throws ConnectionException;

    /**
     * Status updates use the same three levels as inventory: management modules, agents and alert
     * definitions.
     */
    void registerManModStatusUpdates(InvocationHandler  statusConsumer) throws ConnectionException;
    void deregisterManModStatusUpdates(InvocationHandler statusConsumer) throws ConnectionException;
    void registerAgentStatusUpdates(InvocationHandler statusConsumer) throws ConnectionException;
    void deregisterAgentStatusUpdates(InvocationHandler statusConsumer) throws ConnectionException;
    void registerAlertDefnStatusUpdates(InvocationHandler statusConsumer) throws ConnectionException;
    void deregisterAlertDefnStatusUpdates(InvocationHandler statusConsumer) throws ConnectionException;

    /**
     * Alert-message and lifecycle listeners form single pairs, not per-level pairs.
     */
    void registerForAlertMessages(InvocationHandler consumer) throws ConnectionException;
    void deregisterForAlertMessages(InvocationHandler  consumer) throws ConnectionException;

    void registerForEMLifecycle(InvocationHandler  consumer) throws ConnectionException;
    void deregisterForEMLifecycle(InvocationHandler  consumer) throws ConnectionException;


    /**
     * Lookups narrow level by level, each adding one String key: module name, then agent
     * identifier, then alert identifier, then metric definition identifier.
     */
    ManagementModuleSnapshot[] getManagedModules() throws ConnectionException;
    ManagementModuleSnapshot getManagementModule(String manModuleName) throws ConnectionException;

    /**
     * All-alerts snapshots come either for every module or for one named module.
     */
    AllAlertsSnapshot[] getAllAlertsSnapshot() throws ConnectionException;
    AllAlertsSnapshot[] getAllAlertsSnapshotForManagementModule(String manModuleName) throws ConnectionException;

    /**
     * These two listings return ManagementModuleBean objects instead of snapshots; one is named as
     * filtered and the other is not.
     */
    ManagementModuleBean[] getAllFilteredIscopeManagmentModules() throws ConnectionException;
    ManagementModuleBean[] getAllIscopeManagmentModules() throws ConnectionException;

    /**
     * An array for every agent in a module, or one agent picked by its identifier.
     */
    AgentSnapshot[] getAgentSnapshots(String manModuleName) throws ConnectionException;
    AgentSnapshot getAgentSnapshot(String manModuleName, String agentIdentifier) throws ConnectionException;

    /**
     * Alert definitions are keyed by both module name and agent identifier.
     */
    AlertDefnSnapshot[] getAlertSnapshots(String manModuleName, String agentIdentifier) throws ConnectionException;
    AlertDefnSnapshot getAlertSnapshot(String manModuleName, String agentIdentifier, String alertIdentifier) throws ConnectionException;

    /**
     * Metric definitions sit below a given alert, so all three higher keys are needed.
     */
    MetricDefnSnapshot[] getMetricDefinitionSnapshots(String manModuleName, String agentIdentifier, String alertIdentifier) throws ConnectionException;
    MetricDefnSnapshot getMetricDefinitionSnapshot(String manModuleName, String agentIdentifier, String alertIdentifier, String metricDefintionIdentifier) throws ConnectionException;

    /**
     * Returns the same EMConfig type that lifecycle consumers receive.
     */
    EMConfig getEMConfig() throws ConnectionException;
}
