package com.dorratra.introscope.agent.webappsupport.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.webappsupport.AWebAppAgentNamer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is responsible for generating a name for the agent.
 * <P>
 * The algorithm to generate the agent name is to concatentate the WebLogic server name along with
 * its enclosing cluster and domain names. This means that all servers (implying also agents)
 * within a cluster have similar names for easy indentification and grouping in the IntroscopeWorkstation.
 * <P>
 * For this to work it is required that a system property named weblogic.Name must be set
 * on weblogic startup.
 */
public class WebLogicAgentNamer extends AWebAppAgentNamer {

   IModuleFeedbackChannel fFeedback;

   /**
    * Construct this environment information callback.
    *
    */
   public WebLogicAgentNamer (IAgent agent) {
      super (agent);
      fFeedback = getAgent ().IAgent_getModuleFeedback();
   }



   /**
    * Retrieve the agent name for WebLogic.
    *
    * If the system property weblogic.Name is not set or empty, a
    * CallbackFailedTemporarilyException is thrown.
    */
   public String IAppserverEnvironmentInfoCallback_getAgentName()
      throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {

      // get the server name
      String serverName = System.getProperty("weblogic.Name");
      // Checked before either lookup, so a missing or empty weblogic.Name fails temporarily even
      // when the runtime MBean server could supply a name; the value itself is used only by the
      // MBean home fallback.
      if (StringUtils.isEmpty (serverName)) {
         throw new CallbackFailedTemporarilyException (new SimpleLocalizableMessage ("WebLogic_Server_System_Property_Missing_Or_Empty_Message"));
      }
      // This lookup never throws; any failure returns null and falls through to the MBean home
      // path.
      String agentName = getNameFromRuntimeServiceMBean ();
      if (agentName == null) {
         // Check to see if we can determine the name from the mbeans.
         agentName = getNameFromMBeanHome (serverName);
         if (agentName == null) {
            // Both paths null means a temporary failure, so the name can be requested again later.
            throw new CallbackFailedTemporarilyException (new SimpleLocalizableMessage ("Null_WebLogic_Home_MBean_And_Runtime_MBean_Server_Message"));
         }
      }

      return agentName;
   }

   /**
    * Returns null only when no MBean home exists. Domain lookup failures throw a permanent
    * exception; cluster lookup failures just leave the cluster name null.
    */
   private String getNameFromMBeanHome (String serverName)
      throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
      String domainName = null;
      String clusterName = null;

      Object home = WebLogicMBeanHelper.getMBeanHome();

      // the mbean home can be null under a couple of scenarios
      // 1) the direct calls to the mbean home are not permitted or because
      // 2) the wls server is a managed server and it's not the admin.
      if (home == null) {
         return null;
      }
      // A CallbackFailedPermanentlyException from here propagates out of
      // IAppserverEnvironmentInfoCallback_getAgentName.
      domainName = getDomainName(home);
      clusterName = getClusterName(home, serverName);

      // use the domain, cluster, and server names to form the agent name
      String result = StringUtils.concatAndEscapeStrings(domainName, clusterName, serverName, '/', '_');

      return result;
   }

   /**
    * Every failure, including a missing java:comp/jmx/runtime binding or a failed attribute read,
    * is logged at debug level and yields null.
    */
   private String getNameFromRuntimeServiceMBean () {
      Context context = null;
      MBeanServer resultServer = null;
      String serverName = null;
      String domainName = null;
      String clusterName = null;
      String resultName = null;

      try {
         // Get a context object to use for the JNDI lookup.
         context = new InitialContext();

         // Get the MBeanServer reference.
         // The java:comp/jmx/runtime reference provides access to the complete, local WebLogic Server MBean Server
         // that includes Runtime MBeans and Configuration MBeans but no other MBeanServer instances, such as the
         // globally registered MBeanServer instances like the MBeanServer used for the JDK Platform MBeans that
         // were added in J2SE 1.5.
         resultServer = (MBeanServer)context.lookup("java:comp/jmx/runtime");

         if (resultServer == null)
         {
            throw new CallbackFailedTemporarilyException (new SimpleLocalizableMessage ("Null_WebLogic_Runtime_MBean_Server_Message"));
         }

         // call out to the server to get the server name.
         ObjectName rs = new ObjectName( "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean" );
         // The server name here comes from the RuntimeService MBean, not from the weblogic.Name
         // property.
         serverName = (String)resultServer.getAttribute(rs, "ServerName");
         fFeedback.debug ("WLAN: server name = -->" + (serverName == null? "null" : serverName) + "<--");
         // call out to the server to get the domain name.
         ObjectName domainMBean = (ObjectName)resultServer.getAttribute(rs, "DomainConfiguration");
         domainName = (String)resultServer.getAttribute(domainMBean, "Name");
         fFeedback.debug ("WLAN: domain name = -->" + (domainName == null? "null" : domainName) + "<--");

         // call out to the server to get the cluster name.
         ObjectName serverMBeanON = (ObjectName)resultServer.getAttribute(rs, "ServerConfiguration");
         ObjectName clusterMBeanON = (ObjectName)resultServer.getAttribute(serverMBeanON, "Cluster");
         // A server outside any cluster has a null Cluster attribute; clusterName then stays null
         // and is passed to the join as null.
         if (clusterMBeanON != null)
         {
            clusterName = (String)resultServer.getAttribute(clusterMBeanON, "Name");
            fFeedback.debug ("WLAN: cluster name = -->" + (clusterName == null? "null" : clusterName) + "<--");
         }
         else
         {
            fFeedback.debug ("cluster name is null");
         }

         resultName = StringUtils.concatAndEscapeStrings(domainName, clusterName, serverName, '/', '_');
         fFeedback.debug ("WLAN: result name = -->" + (resultName == null? "null" : resultName) + "<--");
      }
      catch (Exception e)
      {
         fFeedback.debug ("caught exception trying to determine agent name.", e);
      }
      finally {
         // Closing in finally releases the context on every path; a close failure is only logged
         // and does not change the returned name.
         if (context != null){
            try {
               context.close();
            } catch (NamingException e1) {
               fFeedback.debug ("could not close context.", e1);
            }
         }
      }
      return resultName;
   }

   /**
    * Get the cluster the agent is part of.
    */
   private String getClusterName(Object mBeanHome, String serverName)
      throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
      String kGetNameMethodName = "getName";
      String kAdminClassName = "weblogic.management.Admin";
      String kGetInstanceMethodName = "getInstance";
      String kGetClusterMethodName = "getCluster";
      String kGetLocalServerMethodName = "getLocalServer";

      try {
         Class adminClass = Class.forName(kAdminClassName);
         if (adminClass == null) {
            return null;
         }

         Method getInstanceMethod = adminClass.getMethod(kGetInstanceMethodName);
         // the get instance method must be present and static
         if (getInstanceMethod == null || !Modifier.isStatic(getInstanceMethod.getModifiers())) {
            return null;
         }

         // we'll invoke the method to get the adminObj which is what we
         // initially thought we'd get from an Admin.getInstance() call
         Object adminObj = getInstanceMethod.invoke(null, (Object[])null);
         if (adminObj == null) {
            return null;
         }

         Class adminObjClass = adminObj.getClass();
         if (adminObjClass == null) {
            return null;
         }

         // once we've got the adminObj, we can now ask for the local server
         Method getLocalServerMethod = adminObjClass.getMethod(kGetLocalServerMethodName);
         // The following methods are invoked on instances, so a static variant is rejected.
         if (getLocalServerMethod == null || Modifier.isStatic(getLocalServerMethod.getModifiers())) {
            return null;
         }

         // lets get a hold of the server mbean
         Object serverMBeanObject = getLocalServerMethod.invoke(adminObj, (Object[])null);
         if (serverMBeanObject == null) {
            return null;
         }

         Class serverMBeanClass = serverMBeanObject.getClass();
         if (serverMBeanClass == null) {
            return null;
         }

         //  serverMBeanClass is a weblogic.management.configuration.ServerMBean class
         //  now, call its cluster method to see if it's  got a cluster

         Method getClusterMethod = serverMBeanClass.getMethod(kGetClusterMethodName);
         if (getClusterMethod == null || Modifier.isStatic(getClusterMethod.getModifiers())) {
            return null;
         }
         Object clusterObject = getClusterMethod.invoke(serverMBeanObject, (Object[])null);
         if (clusterObject == null) {
            return null;
         }

         Class clusterClass = clusterObject.getClass();
         if (clusterClass == null) {
            return null;
         }

         // now, let's see if the cluster has a name
         Method getNameMethod = clusterClass.getMethod(kGetNameMethodName);
         if (getNameMethod == null || Modifier.isStatic(getNameMethod.getModifiers())) {
            return null;
         }
         // A non-String name raises ClassCastException, which the general catch below logs as a
         // warning.
         String clusterName = (String)getNameMethod.invoke(clusterObject, (Object[])null);
         return clusterName;
      }
      catch (NoSuchMethodException nsme) {
         // A method may not exist depending on the version of weblogic,
         // so a missing method is not logged.
         return null;
      }
      catch (InvocationTargetException ite) {
         // A failure inside a WebLogic method is treated like a missing cluster and is not logged.
         return null;
      }
      catch (Exception e) {
         fFeedback.warn ("caught exception trying to determine cluster name.", e);
         return null;
      }
   }

   /** Get the domain the agent is part of. */
   private String getDomainName(Object home)
      throws CallbackFailedPermanentlyException {
      String kGetActiveDomainMethodName = "getActiveDomain";
      String kGetNameMethodName = "getName";

      if (home == null) {
         return null;
      }
      Class homeClass = home.getClass();
      // get the domain mbean from the mbean home
      Method getActiveDomainMethod;
      try {
         getActiveDomainMethod = homeClass.getMethod(kGetActiveDomainMethodName);
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (e);
      }

      // if the get active domain method is not present or if it is static, we can give up.
      if (getActiveDomainMethod == null || Modifier.isStatic(getActiveDomainMethod.getModifiers())) {
         throw new CallbackFailedPermanentlyException (new SimpleLocalizableMessage ("MBean_Home_Get_Active_Domain_Method_Not_Found_Message"));
      }

      // we'll invoke the method to get the domain object
      Object domainObject = null;
      try {
         domainObject = getActiveDomainMethod.invoke(home, (Object[])null);
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (e);
      }
      if (domainObject == null) {
         return null;
      }
      Class domainClass = domainObject.getClass();
      if (domainClass == null) {
         return null;
      }
      // now, let's see if the domain has a name
      Method getNameMethod;
      try {
         getNameMethod = domainClass.getMethod(kGetNameMethodName);
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (e);
      }
      if (getNameMethod == null || Modifier.isStatic(getNameMethod.getModifiers())) {
         return null;
      }
      Object nameObj = null;
      try {
         nameObj = getNameMethod.invoke(domainObject, (Object[])null);
      }
      catch (Exception e) {
         throw new CallbackFailedPermanentlyException (e);
      }
      // A non-String name returns null instead of failing a cast.
      if (nameObj == null || !(nameObj instanceof String)) {
         return null;
      }
      return (String)nameObj;
   }
}
