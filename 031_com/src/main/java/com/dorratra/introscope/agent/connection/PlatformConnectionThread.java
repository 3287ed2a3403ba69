/*
 * Runs an endless send loop that calls the platform manager's sendData once per harvest period
 * while the NASS metric service reports a connection. On each pass, lostConnection compares the
 * fresh connection check with the stored result. On recovery it calls connectionUp and
 * setStartReSendingConstantData on the manager; on loss it calls connectionDown. The constructor
 * also registers a hot configuration property for the agent compatibility version. A value
 * beginning with "10.7" makes the manager stop sending historical data.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.nass.NassMetricService;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

class PlatformConnectionThread implements Runnable {
    private static final Module sModule = new Module("ConnectionThread");
    private static final int kMaxMessageCount = 10;
    private final PlatformServerConnectionManager fServerConnectionManager;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ConfigurationManager fConfigurationManager;

    /**
     * Result of the previous connection check, false at start, so the first check that finds no
     * connection calls connectionDown exactly once.
     */
    private boolean fLostConnection;
    /**
     * Static and volatile because the configuration callback writes it and
     * is10dot7CompatibilityModeEnabled reads it, and because all instances share it.
     */
    private static volatile String agentCompatibilityVersion = null;

    public PlatformConnectionThread(PlatformServerConnectionManager connectionManager, ConfigurationManager configurationManager) {
        fServerConnectionManager = connectionManager;
        fFeedback = connectionManager.getFeedbackChannel();
        fLocalizer = connectionManager.getStringLocalizer();
        fConfigurationManager = configurationManager;
        // Every construction overwrites the shared static with the manager's current service.
        // lostConnection calls it without a null check, so it must be set before run() starts.
        fNassMetricsService = PlatformServerConnectionManager.getNassMetricsService();
        ConfigurationProperty agentCompatibilityVersionProperty = new ConfigurationProperty(
            "introscope.agent.connection.compatibility.version", null, fFeedback, sModule, fLocalizer) {
                // A value that does not start with "10.7" leaves the manager's historical-data
                // setting unchanged.
                public void set(Object value) {
                    agentCompatibilityVersion = (String) value;
                    if (PlatformConnectionThread.this.is10dot7CompatibilityModeEnabled()) {
                        connectionManager.setSendHistoricalData(false);
                    }
                }
            };
        configurationManager.add(agentCompatibilityVersionProperty, true);
        // This reads the static after registration, so it logs whatever value the set callback has
        // stored by then, or null.
        getFeedbackChannel().info(sModule,"introscope.agent.connection.compatibility.version is set to : " + agentCompatibilityVersion);
    }

    public void run() {
        while(true) {
            sendData();
        }
    }

    private void sendData() {
        try {
            boolean keepSending = true;
            // lostConnection is evaluated before every send, and it both detects transitions and
            // notifies the manager of them. When it reports true, sendData returns without
            // sleeping and run() calls it again at once.
            while ((keepSending) && (!lostConnection())) {
                long startTime = MasterClock.currentTimeMillis();
                    keepSending = getServerConnectionManager().sendData();
                    // The pause is the same as in the harvest threads: with a 7500 ms period, a
                    // 200 ms send leaves 7300 ms; any negative result becomes 1 ms, and anything
                    // above the period becomes the period.
                    long sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis()
                            - (MasterClock.currentTimeMillis() - startTime);
                    if (sleepTime < 1) {
                        sleepTime = 1;
                    } else if (sleepTime > getServerConnectionManager().getAgentHarvestTimeMillis()) {
                        sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis();
                    }
                    Thread.sleep(sleepTime);
            }
        } catch (Throwable t) {
            // No pause follows this error; run() re-enters sendData immediately.
            getFeedbackChannel().error(sModule, "ConnectionThread caught throwable while sending data", t);
        }
    }

    private PlatformServerConnectionManager getServerConnectionManager() {
        return fServerConnectionManager;
    }

    private IModuleFeedbackChannel getFeedbackChannel() {
            return fFeedback;
        }

    private static volatile NassMetricService fNassMetricsService = null;
    /**
     * Synchronized together with setLostConnection so the stored state and the transition calls
     * stay consistent. Trace: stored false, check fails, so connectionDown is called and true is
     * stored. Repeated failures call nothing. The next successful check calls connectionUp, then
     * setStartReSendingConstantData, and stores false.
     */
    private synchronized boolean lostConnection() {
        boolean lostConnection = !fNassMetricsService.checkConnection();
        if ((fLostConnection) && (!lostConnection)) {
            getServerConnectionManager().connectionUp();
            getServerConnectionManager().setStartReSendingConstantData();
        }
        if ((!fLostConnection) && (lostConnection)) {
            getServerConnectionManager().connectionDown();
        }
        setLostConnection(lostConnection);
        return lostConnection;
    }

    private IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }

    /**
     * Examples: "10.7" and "10.7.1" give true; "10.8" or null give false.
     */
    public boolean is10dot7CompatibilityModeEnabled(){
        if (fConfigurationManager != null){
            return (agentCompatibilityVersion != null && agentCompatibilityVersion.startsWith("10.7"));
        }
        return false;
    }

    public synchronized void setLostConnection(boolean lostConnection){
        fLostConnection = lostConnection;
    }
}
