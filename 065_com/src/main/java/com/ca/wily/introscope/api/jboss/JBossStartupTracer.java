/*
 * This tracer factory starts the Introscope JBoss service when a traced method finishes. On each
 * finish it sets its own class loader's helper to the traced object's loader, then calls
 * IntroscopeCustomService.start, which registers the naming callback only once. Any Throwable from
 * that sequence is logged, not thrown. startTrace does nothing, and the factory never reports
 * itself shut off.
 */
package com.ca.wily.introscope.api.jboss;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.extension.JarExtension;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JBossStartupTracer extends ASingleInstanceTracerFactory {

    protected final Module module;
    protected final IModuleFeedbackChannel logger;

    private volatile IAgent agent = null;
    
    private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    
    public JBossStartupTracer(IAgent pAgent, AttributeListing pAttr, ProbeIdentification pProbeId, Object pDummy) {
        super(pAgent, pAttr, pProbeId, pDummy);
        agent = pAgent;
        
        module = new Module(getClass().getName());
        logger = agent.IAgent_getModuleFeedback();      
    	
    }

    public void ITracer_finishTrace(int inArgsLength, InvocationData invocationData) {
        // use the traced object's class loader as helper, then start the Introscope service
        JarExtension.AllPermissionsClassLoader cl = (JarExtension.AllPermissionsClassLoader) getClass().getClassLoader();
        cl.setHelperClassLoader(invocationData.getInvocationObject().getClass().getClassLoader());
        try {
            IntroscopeCustomService startupActivator = new IntroscopeCustomService();
            startupActivator.start(null);
        } catch (ThreadDeath td) {
            // ThreadDeath is caught ahead of Throwable only so it is logged with its own message;
            // neither exception is rethrown.
            logger.error(module, "ThreadDeath occured while running JBossStartupTracer ", td);
        } catch (Throwable t) {
            logger.error(module, "Exception occured while running JBossStartupTracer ", t);
        }
    }

    public void ITracer_startTrace(int inArgsLength, InvocationData invocationData) {
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return reentrancyLevel;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
}
