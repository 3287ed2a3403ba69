package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;

import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;

/** 
 * Agent service that activates all the machinery necessary
 * to relay WLDF sampling and instrument data over to the
 * Introscope Enterprise Manager.
 */
public final class WLDFService implements IAgentService {

    /**
     * Get the version for this service.
     *
     * @return the int value for WebAppSupport 2
     */
    public final int IAgentService_getServiceVersion() {
        // 2 is the WebAppSupport service version reported for this service.
        return 2;
    }

    /**
     * Activate the service using the given agent.
     * This service currently requires that the given map parameter
     * define an entry under key kIntroscopeWLDFSecuritySubjectKey,
     * associated with a javax.security.auth.Subject.
     * @see #kIntroscopeWLDFSecuritySubjectKey
     * @param agent the component to hook up with.
     * @param parms a map of the service startup parameters.
     */
    public final void IAgentService_startService(IAgent agent, Map parms) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {

        // A null map and a map without the subject key are treated alike: both leave this null.
        Object shouldBeSubject = null;
        if(parms != null) {
            shouldBeSubject = parms.get(kIntroscopeWLDFSecuritySubjectKey);
        }
        
        // A missing subject ends startup with a debug and an info message rather than an
        // exception, so the caller sees a normal return.
        if(shouldBeSubject == null) {
            agent.IAgent_getModuleFeedback().debug("WLDF Service found null security subject: startup aborted.");
            agent.IAgent_getModuleFeedback().info(
                agent
                    .IAgent_getStringLocalizer()
                    .IStringLocalizer_getLocalizedString("Agent_WLDF_Failed_To_Activate_WLDF_Message"));
            return;
        }
        
        // The subject is passed on as a plain Object; its type is not checked here.
        IntroscopeProtocolWLDFAdaptor theAdaptor = new IntroscopeProtocolWLDFAdaptor(agent, shouldBeSubject);
        // The adaptor is tied to the agent's common heartbeat. The activated message below is
        // logged only if this returns without throwing.
        theAdaptor.registerHeartbeatBehavior(agent.IAgent_getCommonHeartbeat());

        agent.IAgent_getModuleFeedback().info(
            agent
                .IAgent_getStringLocalizer()
                .IStringLocalizer_getLocalizedString("Agent_WLDF_WLDF_Activated_Message"));
        return;
    }

    private static final Module sModule = new Module("WLDFService");
    
    /** The name of the map entry used to deliver the WLDF startup security subject */
    public static final String kIntroscopeWLDFSecuritySubjectKey = "com.dorratra.introscope.wldf.securitysubject";
}
