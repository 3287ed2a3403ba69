/*
 * Computes the agent name on JBoss from the serverName attribute of the server-environment MBean
 * on the platform MBean server. Any failure during the MBean lookup is reported as a permanent
 * callback failure. An empty server name yields null. Otherwise the server name is returned alone
 * or, when a cluster partition name is present, joined with that name using the inherited
 * separator constants.
 */
package com.ca.wily.introscope.agent.webappsupport.jboss;

import com.ca.wily.introscope.agent.webappsupport.AWebAppAgentNamer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.LocalizedMessage;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JBossAgentNamer extends AWebAppAgentNamer {

    /**
     * This is the same agent the superclass holds; it is kept here so the constructor can fetch
     * the feedback channel.
     */
    private IAgent fAgent;

    private IModuleFeedbackChannel fFeedback;

    public JBossAgentNamer(IAgent agent) {
        super(agent);

        fAgent = agent;
        fFeedback = fAgent.IAgent_getModuleFeedback();
    }

    public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException,
            CallbackFailedPermanentlyException {

        String clusterPartitionName = null;
        String serverName = null;

        ObjectName serviceName = null;
        MBeanServer localServer = ManagementFactory.getPlatformMBeanServer();

        try {
            serviceName = new ObjectName("jboss.as:core-service=server-environment");
            
            // serverName attribute
            Object serverAttribute = localServer.getAttribute(serviceName, "serverName"); 
            if (serverAttribute != null) {
                serverName = localServer.getAttribute(serviceName, "serverName").toString();
            }

            if (fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("JBAN: server name = -->" + (serverName == null ? "null" : serverName) + "<--");
            }
        

        } catch (Exception e) {
            // Every failure inside the try becomes CallbackFailedPermanentlyException rather than
            // the temporary variant, including a missing MBean or a missing attribute.
            throw new CallbackFailedPermanentlyException(new LocalizedMessage("Problem accessing MBeans"), e);
        }
        

        // An empty server name returns null, so no agent name is derived from this callback.
        if (StringUtils.isEmpty(serverName)) {
            if (fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("JBAN: server name is null");
            }
            return null;
        } else if (StringUtils.isEmpty(clusterPartitionName)) {
            if (fFeedback != null && fFeedback.isDebugEnabled()) {
                fFeedback.debug("JBAN: cluster partition name is null");
            }
            return serverName;
        }
        return StringUtils.concatAndEscapeStrings(clusterPartitionName, serverName, separator, separatorReplacement);
    }
}
