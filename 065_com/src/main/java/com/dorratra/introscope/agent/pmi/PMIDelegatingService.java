/*
 * Decides whether the base class should load the PMI agent service, registered as PMI and
 * implemented by com.dorratra.introscope.agent.pmi.PMIService through this class's class loader. A
 * load is attempted only when four things hold: introscope.agent.pmi.enable is true,
 * com.ibm.ws.pmi.server.PmiRegistry loads, its no-argument isDisabled is static, and calling
 * isDisabled does not report true. Every failure in that probe is reported as an error with the
 * Agent_PMI_Failed_To_Activate_PMI_Message text, and so is any failure the base class meets while
 * loading the delegate.
 */
package com.dorratra.introscope.agent.pmi;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.webappsupport.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PMIDelegatingService extends AWebAppSupportReflectionDelegatingService { 
	public static final String kAgentPMIServiceName = "PMI";

	public PMIDelegatingService() {
		super(kAgentPMIServiceName, 
			      "com.dorratra.introscope.agent.pmi.PMIService", //$NON-NLS-1$
			PMIDelegatingService.class.getClassLoader());
	}

	@Override
	protected boolean doShouldAttemptDelegateLoad(IAgent agent) { 
	    Class[] kIsDisabledMethodParameterTypes = new Class[0];
    	boolean result = false; //means don't try the delegate load by default
		
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		Assertion.wilyAssert(props != null);
        // When this property reads false, no probe runs and false is returned without any message.
        boolean pmiOn = props.getBooleanProperty("introscope.agent.pmi.enable"); //$NON-NLS-1$
        if (pmiOn) {
        	try {
				// this will return a class if present, and will throw
				// a CNF if absent
            	Class pmiRegistryClass = null;
				pmiRegistryClass = Class.forName("com.ibm.ws.pmi.server.PmiRegistry"); //$NON-NLS-1$
            	Method isDisabled = pmiRegistryClass.getDeclaredMethod("isDisabled", kIsDisabledMethodParameterTypes); //$NON-NLS-1$
                // The catch below also catches the NoSuchMethodError thrown here. It is therefore
                // reported twice, once with the not-present message and once through
                // reportFailure, and false is returned.
                if (!Modifier.isStatic(isDisabled.getModifiers())) {
                	Throwable problem = new NoSuchMethodError("com.ibm.ws.pmi.server.PmiRegistry.isDisabled"); //$NON-NLS-1$
                	agent.IAgent_safeReportError(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Not_Present_Message"), problem); //$NON-NLS-1$
                	// Throw it up to the caller.
                	throw problem;
               	}
               	Object disabledResult = isDisabled.invoke(null);//null because static, of course.
            	// The result is judged by its text. Boolean.FALSE gives "false", counts as enabled
            	// and sets result to true; only text equal to "true", ignoring case, counts as
            	// disabled.
            	if (!Boolean.valueOf(disabledResult.toString()).booleanValue()) {
            		result = true; //yes, we should try the delegate load
            	} else {
            		String message = agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Disabled_Message"); //$NON-NLS-1$
            		Throwable problem = null;
            		agent.IAgent_safeReportWarning(message, problem);
            		agent.IAgent_safeReportWarning(
            			agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_Failed_To_Activate_PMI_Message"), //$NON-NLS-1$
            			problem);
            	}        		
			} catch (Throwable t) {
				// Catching Throwable also covers a ClassNotFoundException when PmiRegistry is
				// absent and reflection failures from invoke; result stays false.
				reportFailure(agent, t);
			}        	
        }
        return result;
	}
	
	@Override
	protected void doHandleDelegateLoadException(IAgent agent, Throwable t) {
    	reportFailure(agent, t);
	}

	private void reportFailure(IAgent agent, Throwable t) {
		agent.IAgent_safeReportError(agent.IAgent_getStringLocalizer().
		              IStringLocalizer_getLocalizedString("Agent_PMI_Failed_To_Activate_PMI_Message"), t); //$NON-NLS-1$
	}
}
