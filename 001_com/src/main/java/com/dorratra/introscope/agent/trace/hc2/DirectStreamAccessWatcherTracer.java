package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * This class asks the biz def support bean to veto the request URI of POST operations
 * that access the direct stream, for post parameter computation
 * 
 */
public class DirectStreamAccessWatcherTracer extends ASingleInstanceTracerFactory {

	private static final Object kLock = new Object();
	private static final Module kModule = new Module("DirectStreamAccessWatcherTracer");
	/**
	 * Volatile so startTrace can read the reference without taking kLock once the constructor has
	 * published it.
	 */
	private static volatile IBizDefSupportBean fBizDefSupport;
	
	/**
	 * @param argAgent
	 * @param argDefinition
	 * @param argProbe
	 * @param argObject
	 */
	public DirectStreamAccessWatcherTracer(
			IAgent argAgent,
			AttributeListing argDefinition,
			ProbeIdentification argProbe,
			Object argObject) {
		super(argAgent, argDefinition, argProbe, argObject);

    	// Double-checked: the outer test avoids the lock after loading; the inner test under kLock
    	// makes racing constructors load only once.
    	if(fBizDefSupport == null)
    	{
    		synchronized(kLock)
    		{
    			if(fBizDefSupport == null)
    			{
    				// If this yields null the field stays null, the next constructor tries again,
    				// and startTrace does nothing meanwhile.
    				fBizDefSupport = (IBizDefSupportBean)argAgent.IAgent_getTracerAdministrator().loadTraceSupport(
    			    		"com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
    			}
    		}
    	}

    } //DirectStreamAccessWatcherTracer
    
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		//check the operation -> if POST, ask the support bean to veto the request URI
		
		if(fBizDefSupport != null)
		{
			// Without servlet support on the transaction there is no request to inspect.
			InvocationData.ServletSupportClass nServletSupport = VirtualStack.getTransactionCache().getServletSupport();			
			if(nServletSupport != null)
			{
				// Assumes the parameter map is an HttpServletLazyMap; any other type throws
				// ClassCastException here.
				HttpServletLazyMap nServletParams = (HttpServletLazyMap)nServletSupport.servletParametersMap;
				String httpMethod = (String)nServletParams.getMethod();

				// Exact, case-sensitive match: only "POST" is vetoed, and a null method is
				// skipped.
				if(httpMethod != null && httpMethod.equals("POST"))
		        {
					Object servletParameterMap = nServletParams.getRequestURI();
					// The debug line is written only when the bean reports the URI as newly added.
					if(fBizDefSupport.addVetoedPostURI(servletParameterMap))
					{
						getAgent().IAgent_getModuleFeedback().debug(kModule,
								"Successfully added " + servletParameterMap + " to vetoed URI for post parameter computation in biz org matching");
					}
				
		        }			
			}
		}
		
	} //ITracer_startTrace

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	} //ITracer_finishTrace

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

} //DirectStreamAccessWatcherTracer
