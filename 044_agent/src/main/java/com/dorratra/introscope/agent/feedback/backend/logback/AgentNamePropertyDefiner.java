/*
 * Supplies the Logback property used as a log file name suffix: "." plus the agent name with
 * non-alphanumeric characters replaced by '_', or "" when there is no agent or log file autonaming
 * is off. The agent, the current name and the heartbeat behavior are static, so they are shared by
 * every instance, and each construction overwrites the stored agent. The constructor takes the
 * name from the server connection, or else from a timestamp. It also sets up, once, a 30-second
 * heartbeat check. When a server is connected, that check registers a listener for both name
 * changes and negotiated name changes. The listener stores any new name and reloads the Logback
 * configuration from the agent's properties.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class AgentNamePropertyDefiner extends PropertyDefinerBase {
    // Schedule event every 30 seconds
    private static final int kSendEnvironmentCycleTime = 30000;
    private static IAgent agent;
    private static String agentName = null;
    private static WaitAndExecuteBehavior nameChangeBehavior = null;
    private final boolean isLogAutonamingEnabled;
    private static final String kTimestampFormatString = "yyyyMMdd-HHmmss";
    private static final SimpleDateFormat kTimestampFormat = new SimpleDateFormat(kTimestampFormatString);
    // Grab the current agent name and check for new ones in the future
    static final INameChangeListener listener = new INameChangeListener() {
        public void INameChangeListener_nameChanged(final String newName) {
            // Repeated notices of an unchanged name are ignored, so the configuration is reloaded
            // only when the name really differs.
            if (!newName.equals(agentName)) {
                agentName = newName;
                Properties props = agent.IAgent_getIndexedProperties();
                LogbackBackend.getInstance().reloadLoggerConfiguration(props);
            }
        }
    };

    public AgentNamePropertyDefiner() {
        agent = getAgent();
        if (agent != null) {
            isLogAutonamingEnabled = agent.IAgent_isLogFileAutoNamingEnabled();
            if (isLogAutonamingEnabled) {
                IsengardServerConnectionManager serverConnection = agent.IAgent_getIsengardServerConnection();
                if (serverConnection != null) {
                    agentName = serverConnection.getActualAgentName();
                }
                // The behavior is static and created only once, so later instances do not register
                // a second heartbeat check.
                if (nameChangeBehavior == null) {
                    nameChangeBehavior = new WaitAndExecuteBehavior(agent.IAgent_getCommonHeartbeat(),
                            kSendEnvironmentCycleTime, "Check Connection for setup Agent log negotiated name listener") {
                        // Returns true only after the listeners are added, which needs a
                        // connection manager whose connected server reports connected. Otherwise
                        // it returns false.
                        protected boolean execute() {
                            final IsengardServerConnectionManager m = agent.IAgent_getIsengardServerConnection();
                            if (m != null && m.getConnectedServer() != null && m.getConnectedServer().isConnected()) {
                                agent.IAgent_addNameChangeListener(listener);
                                agent.IAgent_addNegotiatedNameChangeListener(listener);
                                return true;
                            }
                            return false;
                        }
                    };
                }
                // If the connection gave no name, a "yyyyMMdd-HHmmss" timestamp from the moment of
                // construction is used so that the suffix is not empty.
                if (agentName == null) {
                    Calendar rightNow = Calendar.getInstance();
                    String timestamp = kTimestampFormat.format(rightNow.getTime());
                    agentName = timestamp;
                }
            }
        } else {
            isLogAutonamingEnabled = false;
        }
    }

    private IAgent getAgent() {
        try {
            return AgentShim.getAgent();
        } catch (AgentNotAvailableException e) {
            return null;
        }
    }

    public String getPropertyValue() {
        if (!isLogAutonamingEnabled) {
            return "";
        }
        if (!StringUtils.isEmpty(agentName)) {
            String safeAgentName = StringUtils.replaceNonAlphaNumericCharacters(agentName, '_');
            return "." + safeAgentName;
        }
        return "";
    }
}
