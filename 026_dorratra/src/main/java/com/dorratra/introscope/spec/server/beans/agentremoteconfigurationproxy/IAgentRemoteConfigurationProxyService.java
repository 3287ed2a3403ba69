package com.dorratra.introscope.spec.server.beans.agentremoteconfigurationproxy;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.AgentNotConnectedException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

/**
 * This interface addresses the functionality used to affect remote configuration settings for Agent
 */

public interface IAgentRemoteConfigurationProxyService extends IMessageService
{

    /**
     * This method sends the contents of the file in raw form to the agent
     * If the file didn't already exist on the agent's side it will create it.
     *
     * @param theAgentNameToGetConfigFile the agent to whom the file will be sent
     * @param theConfigSubdirectory       the agent config subdirectory where the file should reside
     * @param theConfigFilename           the name of the file that is being sent to ghe agent
     * @param theConfigFileContents       the raw contents of the file that will be sent to the agent
     *
     * @throws IOException                if there is a problem contacting the agent
     * @throws ConnectionException        if there is a problem contacting the Enterprise Manager
     * @throws AgentNotConnectedException if there is a problem contacting the agent
     */
    void sendConfigFileToAgent(AgentName theAgentNameToGetConfigFile, String theConfigSubdirectory, String theConfigFilename, byte[] theConfigFileContents) throws IOException, ConnectionException, AgentNotConnectedException;

    /**
     * This method sends the contents of the file in raw form to sall of the agents.
     * If the file didn't already exist on the agent's side it will create it.
     *
     * @param theConfigSubdirectory the agent config subdirectory where the file should reside
     * @param theConfigFilename     the name of the file that is being sent to ghe agent
     * @param theConfigFileContents the raw contents of the file that will be sent to the agent
     *
     * @throws IOException         if there is a problem contacting the agent
     * @throws ConnectionException if there is a problem contacting the Enterprise Manager
     */
    void sendConfigFileToAllAgents(String theConfigSubdirectory, String theConfigFilename, byte[] theConfigFileContents) throws ConnectionException, IOException;

    /**
     * Session-checked variant of the single-agent send. It can also reject the caller with
     * IllegalSessionException or IllegalActivityException, in addition to the connection, I/O and
     * agent-not-connected failures.
     */
    void sendConfigFileToAgent(SessionToken theSession, AgentName theAgentNameToGetConfigFile, String theConfigSubdirectory, String theConfigFilename, byte[] theConfigFileContents) throws ConnectionException, IllegalSessionException, IOException, AgentNotConnectedException, IllegalActivityException;

    /**
     * Session-checked variant of the broadcast send. Unlike the single-agent overload it declares
     * no IOException or IllegalActivityException, so per-agent problems cannot reach the caller as
     * checked exceptions.
     */
    void sendConfigFileToAllAgents(SessionToken theSession, String theConfigSubdirectory, String theConfigFilename, byte[] theConfigFileContents) throws ConnectionException, IllegalSessionException;


}
