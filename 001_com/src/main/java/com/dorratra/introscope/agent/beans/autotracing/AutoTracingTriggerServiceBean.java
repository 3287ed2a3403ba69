package com.dorratra.introscope.agent.beans.autotracing;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTriggerService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * AutoTracingTriggerServiceBean implements the runtime object for the Intelligent Instrumentation Smart Trigger
 * beans.
 * 
 * This class connects the bean with the tracer administrator via the IAgent interface
 * and handles forwarding of trigger instance updates.
 */
public class AutoTracingTriggerServiceBean extends AAgentRemoteBean implements IAutoTracingTriggerService
{

	/**
	 * The name of the NamedAgent for which this instance creates and destroys triggers. Will be null if this instance
	 * does not create triggers for a named agent.
	 */
	private String fNamedAgentName = null;

	/**
	 * The prefix for metric declared triggers if this instance is used for a named agent. Will be null if this instance
	 * does not create triggers for a named agent.
	 */
	private String fNamedAgentMetricPrefix = null;

	/**
	 * Returns false, with nothing sent, for a null array or when no intelligent instrumentation
	 * service is present.
	 */
	public boolean setAutoTracingTriggers(IAutoTracingTrigger[] trigger) throws ConnectionException
	{
        if (trigger == null) return false;
        
        IIntelligentInstrumentationTracerHelper autoTracingTriggerService = getAgent().IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (autoTracingTriggerService == null) return false;

        // The prefix is null for an ordinary agent; for a bridged named agent "X" it is
        // "!BRIDGE!X|".
        return autoTracingTriggerService.setAutoTracingTriggers(trigger, fNamedAgentMetricPrefix);
	}

	public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException
	{
        if (triggers == null) return false;
        
        IIntelligentInstrumentationTracerHelper autoTracingTriggerService = getAgent().IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (autoTracingTriggerService == null) return false;

        return autoTracingTriggerService.clearAutoTracingTriggers(triggers, fNamedAgentMetricPrefix);
	}

	public boolean clearAllAutoTracingTriggers() throws ConnectionException
	{
        IIntelligentInstrumentationTracerHelper autoTracingTriggerService = getAgent().IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (autoTracingTriggerService == null) return false;
        
        // Unlike the other calls, no metric prefix is passed here.
        return autoTracingTriggerService.clearAllAutoTracingTriggers();
	}
	
	/**
	 * Clears and sets triggers on the agent in one call.
	 * @param triggersToSet triggers that need to be set on the agent--an empty array means no triggers need to be set
	 * @param triggersToClear triggers that need to be cleared from the agent, but not removed--an empty array means no triggers
	 *   need to be cleared
	 * @throws ConnectionException if there are errors while talking to the agent
	 */	
    public boolean updateAllAutoTraceingTriggers(IAutoTracingTrigger[] triggersToSet,
            IAutoTracingTrigger[] triggersToClear) throws ConnectionException
	{
		
        // Both arrays must be non-null; empty ones are allowed. Triggers to set come first, then
        // those to clear: 2 to set and 3 to clear give length 5, with the cleared ones at 2 to 4.
        int triggerCount = triggersToSet.length;
        IAutoTracingTrigger[] triggers = new IAutoTracingTrigger[triggersToClear.length
				+ triggersToSet.length];
		System.arraycopy(triggersToSet, 0, triggers, 0, triggerCount);
		
		// This changes the caller's trigger objects, since they are not copied.
		for (int i = 0; i < triggersToClear.length; i++) {
			// Set the elapsed time threshold to zero for metric threshold triggers that are being cleared
			if(triggersToClear[i] instanceof AgentMetricThresholdTrigger)
				((AgentMetricThresholdTrigger)triggersToClear[i]).setElapsedTimeThreshold(0);
			
			triggers[triggerCount + i] = triggersToClear[i];
		}
		
		// Set and clear reach the agent in a single call, so the caller gets one combined result.
		return setAutoTracingTriggers(triggers);
	}

	/**
	 * Returns the remote interface 
	 */
	protected Class getServiceClass()
	{
		return IAutoTracingTriggerService.class;
	}

	/**
	 * Creates an AAgentBeanNameListener that pertains to this instance of AAgentRemoteBean. If this instance serves
	 * a named agent, the listener re-registers using the named agent's name instead of the new name.
	 */
	protected INameChangeListener createChangeListener()
	{
		// The anonymous listener reads fNamedAgentName when an event fires, after activate has
		// assigned it, not when it is built in the constructor.
		return new AAgentBeanNameListener(this, getServiceClass()){
			
			public void INameChangeListener_nameChanged(String newName) {
				
				// For a named agent the incoming name is ignored, so the service always stays
				// under the named agent's own name.
				if(fNamedAgentName == null)
					executeOnNameChanged(newName);
				else
					executeOnNameChanged(fNamedAgentName);
			}
		};
	}
	
	
	
	/**
	 * Because this bean type can be targeted by both the bridge adapter and non-adapter bridges, this method handles the
	 * distinction between them and sets variables accordingly. Adapters get a prefix added to the metric in order to
	 * vector the trigger and the trigger uses the NamedAgent's agent Name. Regular bridge receivers get no prefix and
	 * trigger regular tracegroups.
	 */
	public void activate() throws IsengardException
	{
		// The agent is read directly because getAgent() is not set until super.activate() runs.
		IAgent agent = (IAgent) getBeanDescriptor().getInstanceData();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		feedback.info("AutoTracingTriggerServiceBean activated.");
		
		// Result of direct access to NamedAgent from the instrumentation bridge
		if (agent instanceof IsengardServerConnectionManager.NamedAgentAdapter)
		{

			// monitor agent name of agent we are registering triggers for
			String name = ((IsengardServerConnectionManager.NamedAgentAdapter) agent).getName();
			// set up metric prefix to vector trigger
			fNamedAgentMetricPrefix = "!BRIDGE!" + name + "|";

			// this is the name of the agent on which we are setting smart triggers (the client of the bridge)
			// used by change listener registered in AAgentRemoteBean
			fNamedAgentName = agent.IAgent_getName();

			feedback.debug("AutoTracingTriggerServiceBean using metric prefix: " + fNamedAgentMetricPrefix);
		}
		
		// Must come last: the named agent fields are set first, because super.activate() adds the
		// listener that reads fNamedAgentName.
		super.activate();
	}

	/**
	 * Logs when the service is passivated.
	 */
	public void passivate()
	{
		super.passivate();
		// getAgent() still holds the agent from activation, so logging after super.passivate()
		// works.
		getAgent().IAgent_getModuleFeedback().info("AutoTracingTriggerServiceBean passivated.");
	}

}
