/*
 * Builds an agent name from the BW engine's properties and hands it to the agent through the
 * environment callback. A heartbeat calls ITimestampedRunnable_execute. Each call reads the
 * engine's static properties object by reflection and stores the composed name in newAgentName,
 * which IAppserverEnvironmentInfoCallback_getAgentName returns. The static agentNameFound flag is
 * shared by all instances. Once it is set, the next execute call removes
 * BWNameService.tibcoNameBehavior from the common heartbeat instead of reading again.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates a Generic AppServer Agent name. 
 * It does this by reading the Tibco Engine information
 *
 */
public class BWAgentNamer implements ITimestampedRunnable, IAppserverEnvironmentInfoCallback {

    /**
     * Supplies the common heartbeat used to drop the naming behavior and the module feedback used
     * for all debug and error logging.
     */
    private final IAgent agent;
    /**
     * Set only after a properties object was read successfully. Being static, it makes every
     * instance stop reading once any one of them has succeeded.
     */
    private static boolean agentNameFound = false;
    Module module;
    /**
     * Stays empty until a successful read, so the callback returns "" before then.
     */
    String newAgentName = "";
    private static final String C_engine = "com.tibco.pe.core.Engine"; //$NON-NLS-1$
    private static final String F_props = "props"; //$NON-NLS-1$
    private static final String M_getString = "getString"; //$NON-NLS-1$
    private static final String P_name = "name"; //$NON-NLS-1$
    private static final String P_domain = "tibco.domain"; //$NON-NLS-1$
    private static final String P_deployment = "tibco.deployment"; //$NON-NLS-1$
    private static final String _seperator = "_"; //$NON-NLS-1$

    public BWAgentNamer(IAgent agent) {
        this.agent = agent;
        module = new Module("TibcoBW");
    }

    /**
     * Picks the name in this order: domain and name joined with "_", else domain and deployment,
     * else domain alone. Without a domain it uses name, else deployment, else "". For example,
     * domain "D" with no name and deployment "X" gives "D_X".
     */
    public void ITimestampedRunnable_execute(long timestamp) {
        String domainName = null;
        String argumentName = null;
        String deploymentName = null;
        // Cleanup happens on the first heartbeat after the name was found, not on the heartbeat
        // that found it.
        if (agentNameFound && BWNameService.tibcoNameBehavior != null) {
            agent.IAgent_getCommonHeartbeat().removeBehavior(BWNameService.tibcoNameBehavior);
        } else {
            try {
                // open the engine from the system class loader
                Class engineClass = Class.forName(C_engine, false, ClassLoader.getSystemClassLoader());
                if (engineClass != null) {
                    // getField finds only public fields. get(null) below reads the field as
                    // static.
                    Field enginePropertiesField = engineClass.getField(F_props);
                    enginePropertiesField.setAccessible(true);
                    Object engineProperties = enginePropertiesField.get(null);
                    if (engineProperties != null) {
                        // getString is looked up on the runtime class of the properties object, so
                        // the same Method serves all three property reads.
                        Method getProperyMethod = engineProperties.getClass().getMethod(M_getString, new Class[] { String.class});
                        domainName = extractDomainName(engineProperties, getProperyMethod);
                        StringBuffer buff = new StringBuffer();
                        if (domainName != null) {
                            buff.append(domainName);
                            //attempting to get name argument
                            argumentName = extractNameArgument(engineProperties, getProperyMethod);
                            deploymentName = extractDeploymentName(engineProperties, getProperyMethod);
                            if (argumentName != null) {
                                buff.append(_seperator);
                                buff.append(argumentName);
                            } else if (deploymentName != null) {
                                buff.append(_seperator);
                                buff.append(deploymentName);
                            }
                            newAgentName = buff.toString();
                        } else {
                            agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer - Tibco Domain Name not found.");
                            // Name and deployment are read here too, so an engine without a domain
                            // property still yields a name.
                            argumentName = extractNameArgument(engineProperties, getProperyMethod);
                            deploymentName = extractDeploymentName(engineProperties, getProperyMethod);
                            if (argumentName != null) {
                                buff.append(argumentName);
                            } else if (deploymentName != null) {
                                buff.append(deploymentName);
                            }
                        }
                        // A name is recorded, and the flag set, even when all three properties are
                        // null; in that case the stored name is "".
                        newAgentName = buff.toString();
                        buff = null;
                        agentNameFound = true;
                        agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer - Agent Name Found.");
                    }

                } else {
                    agent.IAgent_getModuleFeedback().debug(module, "WAITING_FOR_ENGINECLASS");
                }
            } catch (Throwable bomb) {
                agent.IAgent_getModuleFeedback().error(module, "ERROR_IN_BW_DEPLOYMENT_INFO", bomb);
            }
        }
    }

    /**
     * Returns whatever the last successful execute stored and never throws the declared exceptions
     * itself.
     */
    @Override
    public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
        agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer.getAgentName: " + newAgentName);

        return newAgentName;
    }

    /**
     * Reads the "name" property, which takes precedence over the deployment name when composing
     * the agent name.
     */
    private String extractNameArgument(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
        String argumentName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_name});
        return argumentName;
    }

    /**
     * Reads the "tibco.deployment" property, used only when "name" is null.
     */
    private String extractDeploymentName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
        String deploymentName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_deployment});
        return deploymentName;
    }

    /**
     * Reads the "tibco.domain" property; a null result selects the branch that omits the domain
     * and separator.
     */
    private String extractDomainName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
        String domainName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_domain});
        return domainName;
    }
    
}
