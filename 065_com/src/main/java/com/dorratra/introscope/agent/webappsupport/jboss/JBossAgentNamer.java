package com.dorratra.introscope.agent.webappsupport.jboss;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.webappsupport.AWebAppAgentNamer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.LocalizedMessage;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanServerLocator;

/**
 * This class is responsible for generating a name for the agent.
 * <P>
 * The agent's name is largely determined by the JBoss MBean Server containing the agents
 * MBeans. JBoss MBean Server can be found with a call to MBeanServerLocator.locateJBoss().
 */
public class JBossAgentNamer extends AWebAppAgentNamer {


   private IAgent fAgent;
   private IModuleFeedbackChannel fFeedback;

   /**
    * Construct this environment information callback.
    *
    */
   public JBossAgentNamer (IAgent agent) {
      super (agent);
      // The feedback channel may be null, so every debug call below checks it first.
      fAgent = agent;
      fFeedback = fAgent.IAgent_getModuleFeedback();
   }

   /**
    * Retrieve the agent name for JBoss.
    *
    * If the server name is null or empty, null is returned.
    */
   public String IAppserverEnvironmentInfoCallback_getAgentName()
      throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {

      //initialize result
      String clusterPartitionName = null;
      // Outcomes: the readiness service is not yet registered gives a temporary failure; any other
      // MBean error gives a permanent one; no server name gives null; otherwise the server name,
      // alone or joined with the partition.
      String serverName = null;
      ObjectName serviceName = null;

      //get the mbean server instance from mbean server locator, then
      //use local server to query for a ServiceMBean (part of introscope SAR)
      //since the presence of this MBean will confirm that the server is fully up and running.
      MBeanServer localServer = null;
      try {
         localServer = MBeanServerLocator.locateJBoss ();
         serviceName = new ObjectName ("user:service=IntroscopeCustomService");
         // The State value is discarded; the read only proves the service MBean exists, which
         // signals that the server is fully started.
         localServer.getAttribute (serviceName, "State");
      }
      catch (InstanceNotFoundException infe1) {
         //the service MBean isn't there yet, temporary lack of resource
         throw new CallbackFailedTemporarilyException (new LocalizedMessage ("JBoss server not yet started"));
      }
      catch (Exception e) {
         // Everything other than InstanceNotFoundException, including a failed locateJBoss, is
         // treated as permanent.
         throw new CallbackFailedPermanentlyException (new LocalizedMessage ("Problem accessing MBeans"), e);
      }

      // get server name (required)
      try {
         serviceName = new ObjectName ("jboss.system:type=ServerConfig");
         Object serverAttribute = localServer.getAttribute(serviceName, "ServerName");
         // A null ServerName leaves serverName null, which leads to a null return below rather
         // than an exception.
         if (serverAttribute != null) {
            serverName = localServer.getAttribute (serviceName, "ServerName").toString();
         }
         if (fFeedback != null && fFeedback.isDebugEnabled()) {
            fFeedback.debug ("JBAN: server name = -->" + (serverName == null? "null" : serverName) + "<--");
         }
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (new LocalizedMessage ("Problem accessing MBeans"), e);
      }


      // get cluster partition name, if available
      try {
         // HAJNDI supplies the cluster partition; its absence (InstanceNotFoundException) means no
         // partition and is not an error.
         serviceName = new ObjectName ("jboss:service=HAJNDI");
         Object localServerAttribute = localServer.getAttribute (serviceName, "PartitionName");
         if (localServerAttribute != null) {
            clusterPartitionName = localServerAttribute.toString();
         }
         if (fFeedback != null && fFeedback.isDebugEnabled()) {
            fFeedback.debug ("JBAN: server name = -->" + (serverName == null? "null" : serverName) + "<--");
         }
      }
      catch (InstanceNotFoundException e) {
         // this isn't a problem
         clusterPartitionName = null;
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (new LocalizedMessage ("Problem accessing MBeans"), e);
      } //end of try-catch

      //did we fail to find a server name?
      if (StringUtils.isEmpty (serverName)){
         if (fFeedback != null && fFeedback.isDebugEnabled()) {
            fFeedback.debug ("JBAN: server name is null");
         }
         //return default value
         return null;
      }

      //did we fail to find a cluster partition name?
      if (StringUtils.isEmpty (clusterPartitionName)){
         if (fFeedback != null && fFeedback.isDebugEnabled()) {
            fFeedback.debug ("JBAN: cluster partition name is null");
         }
         //return server name only
         return serverName;
      }

      //return the clustered name (a concatenation of the cluster partition name and the server name)
      return StringUtils.concatAndEscapeStrings(clusterPartitionName, serverName, '/', '_');
   }

}
