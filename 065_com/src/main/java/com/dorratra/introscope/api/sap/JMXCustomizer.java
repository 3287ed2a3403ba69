/*
 * Rewrites JMX filter patterns for an SAP cluster node by replacing the {CLUSTER} and
 * {CLUSTERNODE} placeholders with names read from the local MBean server. It also supplies a
 * single JNDI-based MBean server locator. Each modifyFilters call first runs
 * resolveClusterProperties in a privileged block under the stored context, which refreshes the two
 * name fields, then applies the names to a copy of the keys.
 */
package com.dorratra.introscope.api.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.IJMXCustomizer;
import com.dorratra.introscope.agent.jmx.IMBeanServerLocator;
import com.dorratra.introscope.agent.jmx.JNDIMBeanServerLocator;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * (INSTRUMENTATION APIs WARNING: Do not change this API class or it may be overwritten).
 * Handles cluster property resolution for SAP.
 */
public class JMXCustomizer implements IJMXCustomizer
{
    /**
     * Both names are cleared and refilled by every resolveClusterProperties call; null means no
     * matching node or key property was found, and that placeholder then stays in the key.
     */
    private String fClusterName = null;
    private String fClusterNodeName = null;
    private IMBeanServerLocator fMBeanServerLocators[] = null;
    /**
     * May be null, in which case AccessController.doPrivileged applies no extra restriction beyond
     * the privileged frame itself.
     */
    private final AccessControlContext fAccessControlContext;
    private final static Module sModule = new Module("JMXCustomizer");
    /**
     * The two placeholders never overlap as substrings, because {CLUSTER} closes right after
     * CLUSTER, so replacing one never alters the other.
     */
    private final static String CLUSTER = "{CLUSTER}";
    private final static String CLUSTERNODE = "{CLUSTERNODE}";
    
    public JMXCustomizer( AccessControlContext acc )
    {
        fAccessControlContext = acc;
    }

    /*
     * (non-Javadoc)
     * @see com.dorratra.introscope.agent.jmx.IJMXCustomizer#getMBeanServerLocators(com.dorratra.introscope.agent.IAgent)
     */
    public IMBeanServerLocator[] getMBeanServerLocators(IAgent agent)
    {
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        feedback.trace(sModule, "getMBeanServerLocators");

        // The array is built on the first call, and that same array is returned on every later
        // call, whatever agent is passed.
        if (fMBeanServerLocators == null)
            fMBeanServerLocators = new IMBeanServerLocator[] { new JNDIMBeanServerLocator(agent) };
        
        return fMBeanServerLocators;
    }
    
    /*
     * (non-Javadoc)
     * @see com.dorratra.introscope.agent.jmx.IJMXCustomizer#modifyFilters(com.dorratra.introscope.agent.IAgent, java.lang.String[])
     */
    public String[] modifyFilters(IAgent theAgent, String[] filterKeys)
    {
        final IModuleFeedbackChannel feedback = theAgent.IAgent_getModuleFeedback();
        feedback.trace(sModule, "modifyFilters");
        
        // Null or empty input is returned as it is, and no cluster lookup is done.
        if (filterKeys == null || filterKeys.length == 0)
            return filterKeys;

        // Cluster names are resolved again on every call, not cached, so each call reflects the
        // current MBean server state.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                resolveClusterProperties(feedback);
                return null;
            }
        }, fAccessControlContext);
        
        // we will only modify copies of patterns
        String[] replKeys = filterKeys.clone();
        String repl = null;

        for (int i = 0; i < filterKeys.length; i++)
        {
            // repl is reset for each key so that only changed keys are logged, showing the last
            // replacement result. Example: with cluster C1 and node n2,
            // "*:c={CLUSTER},n={CLUSTERNODE}" becomes "*:c=C1,n={CLUSTERNODE}" and then
            // "*:c=C1,n=n2".
            repl = null;
            if (fClusterName != null && replKeys[i].indexOf(CLUSTER) > -1)
            {
                repl = StringUtils.replace(replKeys[i], CLUSTER, fClusterName);
                replKeys[i] = repl;
            }
            
            if (fClusterNodeName != null && replKeys[i].indexOf(CLUSTERNODE) > -1)
            {
                repl = StringUtils.replace(replKeys[i], CLUSTERNODE, fClusterNodeName);
                replKeys[i] = repl;
            }

            if (repl != null && feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, "Modified JMX filter, " + filterKeys[i] + ", the new value is: " + repl);
            }
        }
        
        return replKeys;
    }

    public void resolveClusterProperties(IModuleFeedbackChannel feedback)
    {
        // Clearing the names first means a failed lookup leaves both names null, rather than
        // reusing names from an earlier call.
        fClusterName = null;
        fClusterNodeName = null;

        try
        {
            InitialContext initCtx = new InitialContext();
            MBeanServer beanServer = (MBeanServer)initCtx.lookup("jmx");

            // Matches every MBean whose key list includes j2eeType=SAP_J2EEClusterNode, in any
            // domain.
            Object[] clusterNodeMBeans = (beanServer.queryMBeans(new ObjectName("*:j2eeType=SAP_J2EEClusterNode,*"), null)).toArray();

            for (int i = 0; i < clusterNodeMBeans.length; i++)
            {
                ObjectInstance clusterNode = (ObjectInstance)clusterNodeMBeans[i];
                MBeanInfo beanInfo = beanServer.getMBeanInfo(clusterNode.getObjectName());
                MBeanAttributeInfo[] attributeInfo = beanInfo.getAttributes();
                for (int j = 0; j < attributeInfo.length; j++)
                {
                    String name = attributeInfo[j].getName();
                    if ("SystemProperties".equals(name))
                    {
                        Properties props = (Properties)beanServer.getAttribute(clusterNode.getObjectName(), name);
                        String prop1 = props.getProperty("jstartup.ownProcessId");
                        if (prop1 != null)
                        {
                            // we need to compare this Id with a System property jstartup.ownProcessId
                            String prop2 = System.getProperty("jstartup.ownProcessId"); 
                            // A node belongs to this JVM when its jstartup.ownProcessId equals
                            // this process's system property of the same name. If that property is
                            // unset, the comparison is false. If several nodes match, the last one
                            // wins.
                            if (prop1.equals(prop2))
                            {
                                // Both names come from key properties of the node's ObjectName; a
                                // missing key gives null.
                                fClusterName = clusterNode.getObjectName().getKeyProperty("SAP_J2EECluster");
                                if (fClusterName != null && feedback.isDebugEnabled(sModule))
                                {
                                    feedback.debug(sModule, "Resolved cluster name: " + fClusterName);
                                }
                                fClusterNodeName = clusterNode.getObjectName().getKeyProperty("name");
                                if (fClusterNodeName != null && feedback.isDebugEnabled(sModule))
                                {
                                    feedback.debug(sModule, "Resolved cluster node name: " + fClusterNodeName);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Failures, including a wrong type found under the JNDI name jmx, are only logged at
            // debug level and are not rethrown, so filters keep their placeholders.
            if (feedback.isDebugEnabled(sModule))
                feedback.debug(sModule, "Unable to resolve cluster properties", ex);
        }
    }
}
