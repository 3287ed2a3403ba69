/*
 * Supplies a log file name suffix built from the agent's name. When auto-naming is enabled, the
 * constructor takes the name from an existing server connection, or else from a timestamp. It also
 * sets up a heartbeat behavior that, once a server is connected, registers a listener for plain
 * and negotiated name changes. A changed name replaces the stored one and reloads the
 * LogbackBackend configuration with the agent's properties. getPropertyValue returns a dot
 * followed by the sanitised name, or an empty string when auto-naming is off or there is no name.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.classic.LoggerContext;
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

    /**
     * Null when AgentShim reports no agent; in that case auto-naming is off and the constructor
     * sets up nothing else.
     */
    private final IAgent agent;

    private final boolean isLogAutonamingEnabled;

    /**
     * Package-private. It is set once by the constructor and written again by the name change
     * listener whenever a different name arrives; it stays null when auto-naming is off.
     */
    String agentName = null;

    /**
     * Period in milliseconds passed to the heartbeat behavior that waits for a server connection.
     */
    private static final int kSendEnvironmentCycleTime = 30000;

    private static final String kTimestampFormatString = "yyyyMMdd-HHmmss";

    /**
     * The pattern yields 15 characters: eight date digits, a hyphen and six time digits.
     */
    private static final SimpleDateFormat kTimestampFormat = new SimpleDateFormat(kTimestampFormatString);

    public AgentNamePropertyDefiner() {
        super();

        // If something goes south, then we don't create an agent name
        isLogAutonamingEnabled = (this.agent = this.getAgent()) != null
            && this.agent.IAgent_isLogFileAutoNamingEnabled();

        if (isLogAutonamingEnabled) {

            // In the event that we're connected already or in the event we become connected.
            IsengardServerConnectionManager serverConnection = this.agent.IAgent_getIsengardServerConnection();
            if (serverConnection != null) {
                // Covers a connection made before logback created this definer; the name returned
                // may still be null, which the timestamp fallback below handles.
                agentName = serverConnection.getActualAgentName();
            }

            // Setup a negotiated name listener to reload the configuration
            final INameChangeListener listener = new INameChangeListener() {

                @Override
                public void INameChangeListener_nameChanged(String newName) {
                    // Comparing first means a repeated notification of the same name causes no
                    // reload. The reload passes the agent's current indexed properties so they are
                    // applied again after the context reset.
                    if (!newName.equals(agentName)) {
                        agentName = newName;
                        LoggerContext ctx = (LoggerContext) context;
                        Properties props = agent.IAgent_getIndexedProperties();
                        LogbackBackend.getInstance().reloadLoggerConfiguration(props);
                    }
                }
            };

            // On first connection, setup the name change listener
            new WaitAndExecuteBehavior(this.agent.IAgent_getCommonHeartbeat(),
                                       kSendEnvironmentCycleTime,
                                       "Check Connection for setup Agent log negotiated name listener") {
                @Override
                protected boolean execute() {
                    // The listener is registered only once a server reports itself connected;
                    // before that, execute returns false and registers nothing.
                    IsengardServerConnectionManager m = agent.IAgent_getIsengardServerConnection();
                    if (m == null || m.getConnectedServer() == null || !m.getConnectedServer().isConnected()) {
                        // Not connected yet
                        return false;
                    }
                    agent.IAgent_addNameChangeListener(listener);
                    agent.IAgent_addNegotiatedNameChangeListener(listener);
                    return true;
                }
            };

            // The timestamp is only a fallback, and the listener replaces it once a real name is
            // reported.
            if (agentName == null) {
                // Setup a fileName as a timestamp given that a name was not available previously
                Calendar rightNow = Calendar.getInstance();
                String timestamp = kTimestampFormat.format(rightNow.getTime());
                agentName = timestamp;
            }
        }
    }

    private IAgent getAgent() {
        try {
            return AgentShim.getAgent();
        } catch (AgentNotAvailableException e) {
            return null;
        }
    }

    @Override
    public String getPropertyValue() {
        // Every path returns a non-null string: empty when auto-naming is off or the name is
        // empty, and otherwise a dot followed by the name with non-alphanumeric characters
        // replaced by '_'.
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
