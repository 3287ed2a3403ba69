/*
 * Holds the location map's hosts in a name-keyed map and builds each host's tree of agents,
 * frontends and backends from the add overloads. It also attaches physical and virtual host
 * records and alerts, and notifies listeners of changes. Every read and write of the map locks on
 * fHosts; the lock is reentrant, so public methods that call one another under it do not block
 * themselves. Structural changes only merge a pending event through setEventDetails, which a
 * caller must flush with sendLocMapDataModelEvents. Alert batches and connection events are sent
 * at once instead. All events are delivered by a task handed to the injected executor.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModelEvent.EventType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostAlertTracker;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostName;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.PhysicalHost;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LocMapDataModel {
    /**
     * Keyed by a HostName built from the host's name string. This map is also the lock object for
     * the model, including the pending-event fields.
     */
    private final HashMap<HostName, Host> fHosts = new HashMap<HostName, Host>();
    /**
     * Pending change not yet sent; null means nothing is pending. setEventDetails merges into it
     * and sendLocMapDataModelEvents resets it.
     */
    private LocMapDataModelEvent.EventType fMostEncompassingEvent = null;
    /**
     * Item name for the pending event; it becomes null once two changes have been merged.
     */
    private String fEventItemName = null;
    /**
     * Volatile so isAgentDataLoaded can read it without the lock. Every add overload sets it and
     * clear resets it.
     */
    private volatile boolean fHasAgentData = false;
    
    /**
     * Copy-on-write, so dispatch iterates a snapshot without locking: a listener added or removed
     * during delivery takes effect on the next dispatch.
     */
    private final CopyOnWriteArrayList<ILocMapDataModelListener> fListeners = new CopyOnWriteArrayList<ILocMapDataModelListener>();
    private final ILocMapAsyncExecutor fExecutor;
    private final IModuleFeedbackChannel fLog;

    /**
     * Numbers placeholder names for hosts with no DNS name, name or IP address. incrementAndGet
     * runs before use, so the first placeholder gets 1; clear resets it.
     */
    private final AtomicInteger fUnknownHostSequence = new AtomicInteger(0);
    
    public LocMapDataModel(ILocMapAsyncExecutor executor, IModuleFeedbackChannel log) {
        fExecutor = executor;
        fLog = log;
    }
    
    // ----- Getters -----
    public boolean hasHost(String hostName) {
        // Lookups wrap the raw string in a HostName so it matches the map's key type.
        final HostName hn = new HostName(hostName);
        synchronized (fHosts) {
            return fHosts.containsKey(hn);
        }
    }
    
    public Host getHost(String hostName) {
        final HostName hn = new HostName(hostName);
        synchronized (fHosts) {
            return fHosts.get(hn);
        }
    }
    
    /**
     * Returns null both when no host has the name and when the host under that name is not a
     * PhysicalHost, so callers cannot tell the two cases apart.
     */
    public PhysicalHost getPhysicalHost(String hostName) {
        final Host h = getHost(hostName);
        if ((h != null) && (h instanceof PhysicalHost)) {
            return (PhysicalHost)h;
        }
        return null;
    }
    
    public boolean isPhysicalHost(String hostName) {
        if (getPhysicalHost(hostName) != null) { return true; }
        return false;
    }
    
    public VirtualHost getVirtualHost(String hostName) {
        final Host h = getHost(hostName);
        if ((h != null) && (h instanceof VirtualHost)) {
            return (VirtualHost)h;
        }
        return null;
    }
    
    public boolean isVirtualHost(String hostName) {
        if (getVirtualHost(hostName) != null) { return true; }
        return false;
    }
    
    /**
     * Copies the values into a new array under the lock, so callers can iterate the result while
     * other threads change the map.
     */
    public Host[] getHosts() {
        synchronized (fHosts) {
            return fHosts.values().toArray(new Host[fHosts.size()]);
        }
    }
    
    public boolean addHost(Host host) {
        synchronized (fHosts) {
            // put returns the previous value. The result is true when the name was new or held a
            // different object, and false when this same instance was already stored.
            return fHosts.put(host.getHostName(), host) != host;
        }
    }
    
    /**
     * Always returns true, so callers count every replacement as a change.
     */
    private boolean replaceHost(Host oldHost, Host newHost) {
        // The new host is stored under the original host's name.
        synchronized (fHosts) {
            fHosts.put(oldHost.getHostName(), newHost);
        }
        return true;
    }
    
    // ----- Methods -----
    @Override
    public String toString() {
        // Virtual hosts are skipped and every other host adds one line, in the map's unordered
        // iteration order.
        final StringBuilder sb = new StringBuilder("Location Map Data Model");
        for (final Host h : getHosts()) {
            if (!(h instanceof VirtualHost)) {
                sb.append(String.format("\n(%s)", h));
            }
        }
        return sb.toString();
    }
    
    public void clear() {
        synchronized (fHosts) {
            // getHosts re-enters the lock and returns a copy, so emptying the map afterwards does
            // not disturb this loop.
            for (final Host h : getHosts()) {
                h.clear();
            }
            fHosts.clear();
            fHasAgentData = false;
            // Resetting to 0 makes the next generated placeholder name start again at 1.
            fUnknownHostSequence.set(0);
        }
    }
    
    /**
     * Merges a request into the pending change. If nothing or only INFRASTRUCTURE is pending, the
     * request and its name are taken as given; otherwise the pending change widens to MODEL with
     * no name. Example: MODEL is pending and any request arrives, giving MODEL and null;
     * INFRASTRUCTURE is pending and MODEL with "x" arrives, giving MODEL and "x".
     */
    private void setEventDetails(EventType requestedType, String itemName) {
        if ((fMostEncompassingEvent != null) && (fMostEncompassingEvent != EventType.INFRASTRUCTURE)) {
            fMostEncompassingEvent = EventType.MODEL;
            fEventItemName = null;
        } else {
            fMostEncompassingEvent = requestedType;
            fEventItemName = itemName;
        }
    }
    
    /**
     * A new host is created as a plain Host, not physical or virtual. For an existing host, a
     * change is recorded only when setAged returns true.
     */
    private Host findOrAddHost(String hostName, boolean aged) {
        Host h = getHost(hostName);
        if (h == null) {
            h = new Host(hostName, aged);
            addHost(h);
            setEventDetails(EventType.MODEL, null);
        } else {
            if (h.setAged(aged)) {
                setEventDetails(EventType.MODEL, null);
            }
        }
        return h;
    }
    
    private Agent findOrAddAgent(Host host, AgentName agentName, boolean aged) {
        // Looks the agent up by its plain name string, but a new agent is stored with the full
        // AgentName.
        Agent a = host.getAgent(agentName.getAgentName());
        if (a == null) {
            a = new Agent(agentName, aged);
            host.addAgent(a);
            setEventDetails(EventType.MODEL, null);
        } else if (a.setAged(aged)) {
            setEventDetails(EventType.MODEL, null);
        }
        return a;
    }
    
    /**
     * This overload updates an existing frontend's aged flag. The overload below leaves that flag
     * alone and creates any new frontend as not aged.
     */
    private Frontend findOrAddFrontend(Agent agent, String frontendName,
                                       String frontendMetricPath, boolean aged) {
        Frontend f = agent.getFrontend(frontendName);
        if (f == null) {
            f = new Frontend(frontendName, frontendMetricPath, aged);
            agent.addFrontend(f);
            setEventDetails(EventType.MODEL, null);
        } else {
            if (f.setAged(aged)) {
                setEventDetails(EventType.MODEL, null);
            }
        }
        return f;
    }
    private Frontend findOrAddFrontend(Agent agent, String frontendName,
                                       String frontendMetricPath) {
        Frontend f = agent.getFrontend(frontendName);
        if (f == null) {
            f = new Frontend(frontendName, frontendMetricPath, false);
            agent.addFrontend(f);
            setEventDetails(EventType.MODEL, null);
        }
        return f;
    }
    
    private void findOrAddBackend(Frontend frontend, String backendName,
                                  String backendMetricPath, boolean aged) {
        // Backends added without a family get the literal NO_FAMILY_BACKEND_NAME as their family
        // name.
        findOrAddBackend(frontend, backendName, "NO_FAMILY_BACKEND_NAME",
                         backendMetricPath, aged);
    }
    private void findOrAddBackend(Frontend frontend, String backendName,
                                  String backendFamilyName,
                                  String backendMetricPath, boolean aged) {
        // Backends are keyed by name within a frontend. A later add with another family or metric
        // path leaves an existing backend unchanged except for its aged flag.
        Backend b = frontend.getBackend(backendName);
        if (b == null) {
            frontend.addBackend(new Backend(backendName, backendFamilyName,
                                            backendMetricPath, aged));
            setEventDetails(EventType.MODEL, null);
        } else {
            if (b.setAged(aged)) {
                setEventDetails(EventType.MODEL, null);
            }
        }
    }

    /**
     * Each add overload holds the lock across its whole chain of lookups, and sets fHasAgentData
     * even when nothing new was created.
     */
    public void add(String host) {
        synchronized (fHosts) {
            findOrAddHost(host, false);
            fHasAgentData = true;
        }
    }
    
    public void add(String host, AgentName agent, boolean agentAged) {
        synchronized (fHosts) {
            // The host is always marked not aged, so reporting an agent revives its host; only the
            // agent takes agentAged.
            final Host h = findOrAddHost(host, false);
            findOrAddAgent(h, agent, agentAged);
            fHasAgentData = true;
        }
    }
    
    public void add(String host, AgentName agent, String frontend,
                    String frontendMetricPath, boolean frontendAged) {
        synchronized (fHosts) {
            final Host h = findOrAddHost(host, false);
            // The agent is first marked not aged, then setAgedIfAllFrontendsAged settles its flag
            // after the frontend update, and any change there is recorded as well.
            final Agent a = findOrAddAgent(h, agent, false);
            findOrAddFrontend(a, frontend, frontendMetricPath, frontendAged);
            if (a.setAgedIfAllFrontendsAged()) {
                setEventDetails(EventType.MODEL, null);
            }
            
            fHasAgentData = true;
        }
    }
    
    public void add(String host, AgentName agent, String frontend,
                    String frontendMetricPath, String backend,
                    String backendMetricPath, boolean backendAged) {
        synchronized (fHosts) {
            final Host h = findOrAddHost(host, false);
            final Agent a = findOrAddAgent(h, agent, false);
            // This overload leaves an existing frontend's aged flag untouched, so backend data
            // neither ages nor revives it, while the host and agent are marked not aged.
            final Frontend f = findOrAddFrontend(a, frontend, frontendMetricPath);
            findOrAddBackend(f, backend, backendMetricPath, backendAged);
            fHasAgentData = true;
        }
    }
    
    public void add(String host, AgentName agent, String frontend,
                    String frontendMetricPath, String backend,
                    String backendFamilyName,
                    String backendMetricPath, boolean backendAged) {
        synchronized (fHosts) {
            final Host h = findOrAddHost(host, false);
            final Agent a = findOrAddAgent(h, agent, false);
            final Frontend f = findOrAddFrontend(a, frontend, frontendMetricPath);
            findOrAddBackend(f, backend, backendFamilyName, backendMetricPath, backendAged);
            fHasAgentData = true;
        }
    }

    
    public void addPhysicalHost(ComputerSystem host) {
        addPhysicalHost(host, true);
    }
    
    /**
     * Keys by the system's DNS name after checkComputerSystemName fills it in, which changes the
     * passed object. An unknown name with addIfNotExisting adds a new PhysicalHost. A plain Host
     * from agent data is upgraded into a PhysicalHost built from both and stored under the same
     * key. An existing physical or virtual host, or an unknown name without addIfNotExisting,
     * changes nothing.
     */
    public void addPhysicalHost(ComputerSystem host, boolean addIfNotExisting) {
        checkComputerSystemName(host);
        final String hostName = host.getDnsName();
        boolean changed = false;
        synchronized (fHosts) {
            final Host existing = this.getHost(hostName);
            if (existing == null  &&  addIfNotExisting) {
                changed = this.addHost(new PhysicalHost(host));
            } else if (existing != null  &&  !(existing instanceof PhysicalHost)  &&  !(existing instanceof VirtualHost)) {
                final PhysicalHost newHost = new PhysicalHost(existing, host);
                changed = this.replaceHost(existing, newHost);
            }
            // Else ignore existing.
        }
        // The change is recorded after the lock has been released.
        if (changed) {
            this.setEventDetails(EventType.MODEL, null);
        }
    }
    
    /**
     * physicalHost may be null; the virtual host is then added or kept with no parent.
     */
    public void addVirtualHost(ComputerSystem physicalHost, VirtualSystem virtualHost) {
        checkComputerSystemName(virtualHost);
        final String hostName = virtualHost.getDnsName();
        boolean changed = false;
        boolean phChanged = false;
        final boolean phExists = (physicalHost != null);
        synchronized (fHosts) {
            final PhysicalHost ph;
            VirtualHost vh = null;
            if (phExists) {
                // Ensures the parent is in the map, adding it if new, before fetching it.
                // getPhysicalHost gives null if that name is held by a virtual host.
                this.addPhysicalHost(physicalHost);
                ph = this.getPhysicalHost(physicalHost.getDnsName());
            } else {
                ph = null;
            }
            final Host existing = this.getHost(hostName);
            if (existing == null) {
                vh = new VirtualHost(virtualHost);
                changed = this.addHost(vh);
            } else if (existing instanceof PhysicalHost) {
                // Do nothing. 
                // This function is only for Virtual Hosts.
            } else if (existing instanceof VirtualHost) {
                vh = this.getVirtualHost(hostName);
                final PhysicalHost parent = vh.getParent();
                // Detaches the virtual host from a previous parent that is not the given one. With
                // no physical host given, ph is null, so any existing parent detaches it.
                if ((parent != null) && (ph != parent)) {
                    parent.removeVirtualHost(vh);
                }
            } else {
                // A plain Host from agent data is upgraded into a VirtualHost under the same key.
                vh = new VirtualHost(existing, virtualHost);
                changed = this.replaceHost(existing, vh);
            }
            if (phExists) {
                phChanged = ph.addVirtualHost(vh);
            }
        }
        // A MODEL change is recorded when the host was added or upgraded, or when the parent's
        // addVirtualHost returned true.
        if (changed  ||  phChanged) {
            this.setEventDetails(EventType.MODEL, null);
        }
    }
    
    /**
     * Applies a batch of alerts and sends the resulting alert events at once, outside the
     * pending-event path. Each alert is filed under its host's DNS name, and alerts without a host
     * are skipped. A cleared alert with no id only marks the status known, a cleared alert with an
     * id is cleared, and any other alert is added. Hosts not in the map are left untouched.
     */
    public void addOrClearAlerts(Alert[] alerts) {
        // Collects per-host alert changes so the whole batch ends in one array of events.
        final HostAlertTracker alertsByHost = new HostAlertTracker();
        synchronized (fHosts) {
            for (final Alert a : alerts) {
                final ComputerSystem cs = a.getHost();
                if (cs == null) continue;
                checkComputerSystemName(cs);
                final String hostName = cs.getDnsName();
                final String alertId = a.getMdrElementId();

                if (a.isCleared()) {
                    // A cleared alert.  Check for special "All is Well" alerts.
                    if (alertId == null) {
                        if (fLog.isDebugEnabled())
                            fLog.debug(String.format("Special \"No Alerts\" Alert: %s", hostName));
                        // This is one of those special "all is well" alerts.
                        // Set the host to status now known (not unknown).
                        final boolean changed = this.statusKnown(hostName);
                        // Only in this branch is the known-status change tracked solely when the
                        // flag actually changed; the other branches track it every time.
                        if (changed) { alertsByHost.knownStatusChanged(hostName);}
                    } else {
                        // "Real" cleared alert.  Clear this host/alert.
                        if (fLog.isDebugEnabled())
                            fLog.debug(String.format("Alert Cleared: %s - %s(%s)", hostName, alertId, a.getSummary()));
                        final boolean changed = this.clearAlert(hostName, alertId);
                        if (changed) { alertsByHost.alertCleared(hostName, alertId); }
                        // The host status must also be known (not null).
                        // I.e. If we have data for it, then we know what its status
                        // is, by definition.
                        alertsByHost.knownStatusChanged(hostName);
                    }
                } else {
                    // A real alert.  Add it.
                    if (fLog.isDebugEnabled())
                        fLog.debug(String.format("Alert Added: %s - %s(%s)", hostName, alertId, a.getSummary()));
                    final boolean changed = this.addAlert(hostName, a);
                    // addAlert returns false both for an alert the host already had and for a host
                    // not in the map, so both cases are tracked as updates.
                    if (changed) { alertsByHost.alertAdded(hostName, alertId); }
                    else         { alertsByHost.alertUpdated(hostName, alertId); }
                    // The host status must also be known (not null).
                    // I.e. If we have data for it, then we know what its status
                    // is, by definition.
                    alertsByHost.knownStatusChanged(hostName);
                }
            }
            
            // Sent while the lock is still held, but delivery runs later on the executor.
            sendDataModelEvents(alertsByHost.getDataModelEvents());
        }
    }
    
    /**
     * Does nothing for an empty array. Otherwise one task delivers the events in array order, and
     * each event reaches every listener before the next event starts. If handing the task to the
     * executor is interrupted, the events are dropped after a debug log.
     */
    private void sendDataModelEvents(final LocMapDataModelEvent[] events) {
        if (events.length > 0) {
            final Runnable eventRunnable = new Runnable() {
                public void run() {
                    for (final LocMapDataModelEvent ev : events) {
                        if (fLog.isDebugEnabled()) {
                            fLog.debug(String.format("Sending Event to listeners: %s", ev));
                        }
                        for (final ILocMapDataModelListener listener : fListeners) {
                            listener.dataModelChanged(ev);
                        }
                    }
                }
            };
            
            try {
                fExecutor.executeAsync(eventRunnable);
            } catch (final InterruptedException e) {
                fLog.debug("Asynchronous Data Model Event Sender interrupted");
            }
        }
    }
    
    /**
     * addAlert, clearAlert and statusKnown return false when the host is not in the map, and leave
     * the map unchanged.
     */
    private boolean addAlert(final String hostName, final Alert a) {
        // Must be called with lock on data model held.
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("DataModel: addingAlert for %s", hostName));
        boolean changed = false;
        final Host h = this.getHost(hostName);
        if (h != null) {
            changed = h.addAlert(a);
            h.setStatusUnknown(false);
        }
        return changed;
    }
    private boolean clearAlert(final String hostName, final String alertId) {
        // Must be called with lock on data model held.
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("DataModel: clearingAlert for %s", hostName));
        boolean changed = false;
        final Host h = this.getHost(hostName);
        if (h != null) {
            changed = h.clearAlert(alertId);
            h.setStatusUnknown(false);
        }
        return changed;
    }
    private boolean statusKnown(final String hostName) {
        // Must be called with lock on data model held.
        if (fLog.isDebugEnabled())
            fLog.debug(String.format("DataModel: statusKnown for %s", hostName));
        boolean changed = false;
        final Host h = this.getHost(hostName);
        if (h != null) {
            changed = h.setStatusUnknown(false);
        }
        return changed;
    }
    
    // ---- Event Subscription Methods -----
    public void addListener(ILocMapDataModelListener listener) {
        fListeners.add(listener);
    }
    public void removeListener(ILocMapDataModelListener listener) {
        fListeners.remove(listener);
    }
    
    /**
     * Flushes the change merged by setEventDetails. Pending state is reset in every case, but an
     * event is sent only for MODEL, so a pending INFRASTRUCTURE change is discarded. The event is
     * built under the lock and sent after the lock is released.
     */
    public void sendLocMapDataModelEvents() {
        LocMapDataModelEvent event = null;
        synchronized (fHosts) {
            if (fMostEncompassingEvent != null) {
                if (fMostEncompassingEvent == EventType.MODEL) {
                    event = new LocMapDataModelEvent(fMostEncompassingEvent, fEventItemName);
                }
                fMostEncompassingEvent = null;
                fEventItemName = null;
            }
        }
        if (event != null) {
            sendDataModelEvents(new LocMapDataModelEvent[] { event });
        }
    }
    public boolean isAgentDataLoaded() {
        return fHasAgentData;
    }
    
    /**
     * Returns null for a null host or agent name, an unknown host or an unknown agent.
     */
    public Agent findAgent(String hostName, String agentName) {
        Agent res = null;
        if (hostName == null || agentName == null) {
            return null;
        }
        else {
            synchronized (fHosts) {
                final Host h = getHost(hostName);
                if (h != null) {
                    res = h.getAgent(agentName);
                }
            }
        }
        return res;
    }

    /**
     * Chains through findAgent, so a null or unknown host or agent also gives null; the nested
     * lock is reentrant.
     */
    public Frontend findFrontend(String hostName, String agentName, String frontendName) {
        Frontend res = null;
        if (frontendName == null) {
            return null;
        }
        else {
            synchronized (fHosts) {
                final Agent a = findAgent(hostName, agentName);
                if (a != null) {
                    res = a.getFrontend(frontendName);
                }
            }
        }
        return res;
    }

    public Backend findBackend(String hostName, String agentName, String frontendName, String backendName) {
        Backend res = null;
        if (backendName == null) {
            return null;
        }
        else {
            synchronized (fHosts) {
                final Frontend f = findFrontend(hostName, agentName, frontendName);
                if (f != null) {
                    res = f.getBackend(backendName);
                }
            }
        }
        return res;
    }

    
    /**
     * Sent at once, bypassing the pending change; the event's name is always null.
     */
    public void sendCatalystConnectionEvent(EventType event) {
        sendDataModelEvents(new LocMapDataModelEvent[] {
                            new LocMapDataModelEvent(event, null) });
    }

    
    /**
     * Changes the passed object in place, so each caller then keys the host by the filled name. A
     * placeholder takes the next number from fUnknownHostSequence: the first nameless host after
     * construction or clear gets 1, the next gets 2. A null host is ignored.
     */
    public void checkComputerSystemName(ComputerSystem host) {
        // Fill in a missing DNS name from the name, an IP address, or a generated placeholder.
        if ( (host != null)  &&  StringUtils.isEmpty(host.getDnsName())) {
            if (!StringUtils.isEmpty(host.getName())) {
                host.setDnsName(host.getName());
            } else if (!StringUtils.isEmpty(host.getPrimaryIP4Address())) {
                host.setDnsName(host.getPrimaryIP4Address());
            } else if (!StringUtils.isEmpty(host.getPrimaryIP6Address())) {
                host.setDnsName(host.getPrimaryIP6Address());
            } else {
                host.setDnsName(Messages.getString("LocMapDataModel.UnknownHost", fUnknownHostSequence.incrementAndGet()));
            }
        }
    }

}
