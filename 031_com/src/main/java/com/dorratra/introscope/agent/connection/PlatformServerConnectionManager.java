/*
 * Drives an agent's reporting through a PlatformReportingQueue placed between harvesting and
 * sending. The constructor creates the queue, plus two threads from the thread factory: one
 * running a PlatformConnectionThread and one running a PlatformHarvestThread that is given the
 * queue. connect starts both threads. The overridden protected addToReportingQueue turns metric
 * bindings into PlatformTimesliceAgentCommands on the queue, and sendData drains the queue by
 * running each command. Transactions, named agent bridges and name-change listeners go straight to
 * the Isengard server connection taken from the agent. Connection up and down calls are forwarded
 * to the queue, which with the historical-data flag governs buffering while offline.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.nass.NassMetricService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

import java.util.List;
import java.util.Map;

public class PlatformServerConnectionManager extends ServerConnectionManager implements IServerConnectionManager {

    private static final Module sModule = new Module("PlatformServerConnectionManager");
    /**
     * Static and volatile, so it is shared by every instance; when it is null, connect only logs a
     * warning.
     */
    private static volatile NassMetricService fNassMetricsService = null;
    private final PlatformReportingQueue fReportingQueue;
    private final IStringLocalizer fLocalizer;
    private final IAgentHarvester fHarvester;
    private volatile String fRequestedAgentName;
    /**
     * Starts as the requested name, and is the agent name given to timeslice commands that have no
     * qualified agent.
     */
    private volatile String fActualAgentName;
    private final Thread fConnectionThread;
    private final PlatformConnectionThread fConnectionRunnable;
    private final Thread fHarvestThread;
    private final PlatformHarvestThread fHarvestRunnable;
    /**
     * Static and not volatile; the queue's time property clears it when the limit is set to zero.
     */
    private static boolean fSendHistoricalData = true;

    private volatile IsengardServerConnectionManager fServerConnection;

    public PlatformServerConnectionManager(String requestedAgentName, IModuleFeedbackChannel feedback, IStringLocalizer localizer,
            IThreadFactory threadFactory, IAgentHarvester harvester, ConfigurationManager manager) {
        super(feedback);
        fRequestedAgentName = requestedAgentName;
        fActualAgentName = fRequestedAgentName;
        // Creating the queue registers its three limit properties on the same manager.
        fReportingQueue = new PlatformReportingQueue(manager, localizer, feedback);
        fLocalizer = localizer;
        fHarvester = harvester;
        fConnectionRunnable = new PlatformConnectionThread(this, manager);
        fConnectionThread = threadFactory.IThreadFactory_createNewThread("Agent ServerConnection", fConnectionRunnable);
        fHarvestRunnable = new PlatformHarvestThread(this, fReportingQueue, manager);
        fHarvestThread = threadFactory.IThreadFactory_createNewThread("Agent Harvest", fHarvestRunnable);
        fServerConnection = getAgent().IAgent_getIsengardServerConnection();
    }

    @Override
    public void addConnectionObserver(IServerConnectionObserver observer) {

    }

    /**
     * Notifies the argument of connectionUp at once, without keeping it.
     */
    public void addConnectionObserver(IServerConnectionNotification notification) {
        notification.connectionUp();
    }

    public void connectionUp() {
        fReportingQueue.connectionUp();
    }

    public void connectionDown() {
        fReportingQueue.connectionDown();
    }

    /**
     * Connects the metric service on every call, but starts each thread only when it is not alive.
     */
    @Override
    public void connect() {
        if (getNassMetricsService() != null) {
            getFeedbackChannel().info("connecting fNassMetricsService");
            getNassMetricsService().connect(getAgent());
        } else {
            getFeedbackChannel().warn("connect fNassMetricsService is null");
        }
        if (!fConnectionThread.isAlive()) {
            getFeedbackChannel().trace(sModule, "connect");
            fConnectionThread.start();
        } else {
            getFeedbackChannel().trace(sModule, "ServerConnection thread is alive: not connecting");
        }
        if (!fHarvestThread.isAlive()) {
            fHarvestThread.start();
        }
    }

    @Override
    public String getActualAgentName() {
        return null;
    }

    @Override
    public void reportTransactions(TransactionComponentData[] transactions) {
        fServerConnection.reportTransactions(transactions);
    }

    @Override
    public void reportTimeslice(AgentMetric[] newMetrics, AgentMetricData[] timeslicedBindings, AgentMetric[] deadMetrics, int timesliceType) {
        // New metrics are not passed on; only the bindings, dead metrics and type reach the base
        // class.
        reportTimeslice(timeslicedBindings, deadMetrics, timesliceType);
    }

    @Override
    protected void connectNamedAgentBridge(NamedAgentBridgeInfo entry) {
        fServerConnection.connectNamedAgentBridge(entry);
    }

    @Override
    public boolean reportClientNameChange(String newName) {
        // Reporting client name changes is not supported here
        return false;
    }

    @Override
    public void addNegotiatedNameChangeListener(INameChangeListener listener) {
        // The underlying IsengardServerConnectionManager is
        // responsible for notifying listeners.
        fServerConnection.addNegotiatedNameChangeListener(listener);
    }

    @Override
    public void removeNegotiatedNameChangeListener(INameChangeListener listener) {
        // The underlying IsengardServerConnectionManager is
        // responsible for notifying listeners.
        fServerConnection.removeNegotiatedNameChangeListener(listener);
    }

    @Override
    public void addNamedAgentBridge(String name, String host, String ipAddr, String process, String agent) {
        fServerConnection.addNamedAgentBridge(name, host, ipAddr, process, agent);
    }

    @Override
    public void addNamedAgentBridge(NamedAgentBridgeInfo namedAgentBridgeInfo) {
        fServerConnection.addNamedAgentBridge(namedAgentBridgeInfo);
    }

    @Override
    public void removeNamedAgentBridge(String name) {
        fServerConnection.removeNamedAgentBridge(name);
    }

    @Override
    public void acceptNamedAgentBridgeVisitor(NamedAgentBridgeVisitor v) {
        fServerConnection.acceptNamedAgentBridgeVisitor(v);
    }

    /**
     * Does nothing; disconnection is signalled through connectionDown().
     */
    @Override
    public void disconnect() {
    }

    /**
     * Not implemented.
     */
    @Override
    public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) {
    }

    /**
     * Builds the qualified agent name from the bridge entry, then reports the metrics
     * for that identified agent (as opposed to the default registered agent).
     */
    @Override
    protected void reportNamedAgentMetrics(int timesliceType, Map deadMetricsMap, String name, List bindings, NamedAgentBridgeInfo entry) {
        if (entry != null) {
            // Example: host h1, process p1 and agent a1 give "SuperDomain|h1|p1|a1".
            String qualifiedAgent = "SuperDomain" + "|" + entry.getHost() + "|" + entry.getProcess() + "|" + entry.getAgentName();
            // Nothing is reported for a null or empty binding list.
            if (qualifiedAgent != null && bindings != null && !bindings.isEmpty()) {
                reportQualifiedAgentMetrics(timesliceType, deadMetricsMap, name, bindings, qualifiedAgent);
            }
        }
    }

    /**
     * Returns false when the queue drops or rejects the command.
     */
    public boolean addToReportingQueue(IAgentCommand command) {
        getFeedbackChannel().trace(sModule, "addToPlatformReportingQueue");
        return fReportingQueue.add(command);
    }

    @Override
    protected  boolean addToReportingQueue(String name, int timesliceType, List<AgentMetric> deadMetricsList,
            AgentMetricData[] allbindings, String qualifiedAgent) {
        // A null dead-metric list becomes an empty array. The boolean argument is true only when
        // timesliceType is 1, and the name falls back to fActualAgentName.
        final AgentMetric[] emptyArray = new AgentMetric[0];
        AgentMetric[] dead = deadMetricsList != null ? deadMetricsList.toArray(emptyArray) : emptyArray;
        return addToReportingQueue(new PlatformTimesliceAgentCommand(getNassMetricsService(), name, this,
                allbindings, dead, timesliceType == 1, qualifiedAgent != null ? qualifiedAgent : fActualAgentName));
    }

    /**
     * Stamps the harvest with MasterClock time; it returns true whatever the harvester does.
     */
    public boolean harvest(int type, boolean harvestTraces) {
        fHarvester.harvest(MasterClock.currentTimeMillis(), type, harvestTraces);
        return true;
    }

    /**
     * Loops until sendNextItem reports that no command was available. An undeliverable message
     * returns false without logging, while any other exception is logged as a localized error
     * before returning false. Either way, the failing command has already been removed from the
     * queue.
     */
    public boolean sendData() {
        // Sends queued items until none is left; returns false if sending failed.
        boolean keepSending = true;
        while (keepSending) {
            try {
                keepSending = sendNextItem();
            } catch (MessageUndeliverableException e) {
                return false;
            } catch (Exception e) {
                getFeedbackChannel().error(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message"));
                if (getFeedbackChannel().isVerboseEnabled(sModule)) {
                    getFeedbackChannel().verbose(e);
                }
                return false;
            }
        }
        return true;
    }

    void setStartReSendingConstantData() {
        // if we're waiting for the initial timeslice,
        // there is no point resending our constant metrics
        // just start with the initial timeslice
        if ( !fReportingQueue.isWaitingForInitialTimeSlice() && fReportingQueue.isBufferingWhileOffline()) {
            fHarvester.resendConstantMetricsAtNextHarvest();
        }
    }

    boolean sendNextItem() throws Exception {
        if (getFeedbackChannel().isTraceEnabled(sModule)) {
            getFeedbackChannel().trace(sModule, "sendNextItem");
        }
        // Returns false when the dequeue produced no command.
        return fReportingQueue.handleNextAgentCommand();
    }

    public long getAgentHarvestTimeMillis() {
        return fHarvester.getHarvestPeriodInMillis();
    }

    @Override
    protected Module getModule() {
        return sModule;
    }

    public static NassMetricService getNassMetricsService() {
        return fNassMetricsService;
    }

    public static void setNassMetricsService(NassMetricService nassMetricsService) {
        fNassMetricsService = nassMetricsService;
    }

    IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }

    /**
     * Sets the static flag and the queue's buffering together; false also empties the queue.
     */
    public void setSendHistoricalData(boolean value) {
        fSendHistoricalData = value;
        if (value) {
            fReportingQueue.turnOnBufferingWhileOffline();
        } else {
            fReportingQueue.turnOffBufferingWhileOffline();
        }
    }

    public boolean isConnected() {
        // Always reported as connected.
        return true;
    }

    public static void turnOffSendHistoricalData() {
        // Only the flag changes here; the queue's time property turns its own buffering off
        // separately.
        fSendHistoricalData = false;
    }

    public static boolean getSendHistoricalData() {
        return fSendHistoricalData;
    }
}
