/*
 * Template for agent services that load a second, delegate service by class name after a startup
 * wait. IAgentService_startService sleeps on the calling thread and then asks the subclass hook
 * doShouldAttemptDelegateLoad. If the hook agrees, it registers the delegate synchronously through
 * the agent's service administrator, passing the stored name, class name, class loader and the
 * caller's parameters. Any Throwable from that registration goes to doHandleDelegateLoadException.
 * The final methods fix this order, so subclasses supply only the two hooks.
 */
package com.dorratra.introscope.agent.webappsupport;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public abstract class AWebAppSupportReflectionDelegatingService implements IAgentService { 
	private final String fDelegateServiceName;
	private final String fDelegateClassName;
	private final ClassLoader fDelegateClassLoader;

	protected AWebAppSupportReflectionDelegatingService(String delegateName, String delegateClassName, ClassLoader delegateClassLoader) {
		fDelegateServiceName = delegateName;
		fDelegateClassName = delegateClassName;
		fDelegateClassLoader = delegateClassLoader;
	}

	private final String getDelegateServiceName() {
		return fDelegateServiceName;
	}
	
	private final String getDelegateServiceClassName() {
		return fDelegateClassName;
	}
	
	private final ClassLoader getDelegateServiceClassLoader() {
		return fDelegateClassLoader;
	}
	
	public final int IAgentService_getServiceVersion() {
		return 2;
	}

    public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
    	// force an initial synch wait by at least 5 seconds before attempting to delegate service load
        long startDelayInSeconds = agent.IAgent_getIndexedProperties().getLongProperty(
			"introscope.agent.webappsupport.startDelayInSeconds", //$NON-NLS-1$
			5L
        );
        // The delay is clamped to at least 5 seconds: a configured 2 becomes 5, while 30 stays 30.
        if (startDelayInSeconds < 5L) {
        	startDelayInSeconds = 5L;
        }
		agent.IAgent_getModuleFeedback().info("Will start " + getDelegateServiceName() + " WebAppSupport in " +  //$NON-NLS-1$ //$NON-NLS-2$
		                                      startDelayInSeconds + " seconds");  //$NON-NLS-1$
		try {
			// An interrupt ends the wait early, and startup continues as if the delay had passed.
			Thread.sleep(startDelayInSeconds * 1000);
		} catch (InterruptedException ie) {
			// give up sleeping immediately...
		}
		agent.IAgent_getModuleFeedback().info("Starting " + getDelegateServiceName() + " WebAppSupport");  //$NON-NLS-1$ //$NON-NLS-2$
		// When the hook returns false, nothing is registered and the exception hook is not called.
		if (environmentProbeAllowsDelegateLoad(agent)) { //this does the sanity checking...
			try {
                agent.IAgent_getServiceAdministrator()
                      .registerServiceSync(agent,
						   getDelegateServiceName(),
					       getDelegateServiceClassName(),
				           getDelegateServiceClassLoader(), parameters);
			}
			catch (Throwable t) { 
				// Catching Throwable also sends errors such as linkage failures to the subclass
				// instead of letting them leave startService.
				handleInvocationException(agent, t);	
			}
		}		
    }
    
    private final boolean environmentProbeAllowsDelegateLoad(IAgent agent) { 
        return doShouldAttemptDelegateLoad(agent);
    }  

    private final void handleInvocationException(IAgent agent, Throwable t) {
    	doHandleDelegateLoadException(agent, t);
    }
    
	protected abstract boolean doShouldAttemptDelegateLoad(IAgent agent);

	protected abstract void doHandleDelegateLoadException(IAgent agent, Throwable t);
}
