package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Static entry points that mark, check and clear automatic transaction tracing on an invocation. A
 * mark is kept in two places: the local collect status, and the "IsAutoTraced" parameter that is
 * passed to other processes.
 */
public class AutoTracingHelper {

    /**
     * Default for auto tracing is enabled.
     */
    public static boolean sAutoTracingEnabled = true;
    public static boolean useDetailedTriggerReason = true;

    /**
     * Check if the passed in stack element needs to be automatically traced and
     * returns an boolean value. If the passed in stack element needs to be
     * traced the value returned by the method is "true" else its "false".
     *
     * @param se
     *            The passed in stack element
     *
     * @return true or false
     */
    public static boolean checkForAutoTracing(IStackElement se) {
	// Only InvocationData carries an auto-tracing status. Any other stack element, or a disabled
	// feature, gives false.
	if (sAutoTracingEnabled && (se instanceof InvocationData)) {
	    InvocationData id = (InvocationData) se;
	    AutoTracingCollectStatus aTCS = id.getAutoTracingCollectStatus();
	    return checkForAutoTracing(id, aTCS);
	}
	return false;
    }

    /**
     * Check if the passed in stack element needs to be automatically traced and
     * returns an boolean value. If the passed in stack element needs to be
     * traced the value returned by the method is "true" else its "false".
     *
     * @param se
     *            The passed in stack element
     * @param atcs
     *            The passed in object defining auto-tracing status
     *
     * @return true or false
     */
    public static boolean checkForAutoTracing(InvocationData se, AutoTracingCollectStatus atcs) {
	if (sAutoTracingEnabled) {
	    // A local mark decides first. Only when there is none is the incoming cross-process
	    // parameter read, and reading it can mark this invocation as a side effect.
	    boolean isLocalAutoTraceMarked = checkLocalAutoTraceTrigger(atcs);
	    if (isLocalAutoTraceMarked) {
		return true;
	    }

	    return checkAndPropagateCrossProcessAutoTraceTrigger(se, atcs);
	}
	return false;
    }

    /**
     * Check if the current stack element needs to be traced along with
     * obeying the clamps and returns a boolean value. If the passed in stack
     * element needs to be traced the value returned by the method is "true"
     * else its "false".
     *
     * @return true or false
     */
    public static boolean checkForAutoTracingWithClamp() {
	if (sAutoTracingEnabled) {
	    // The status comes from the transaction cache held by VirtualStack, not from a specific
	    // invocation.
	    AutoTracingCollectStatus aTCS = VirtualStack.getTransactionCache().getAutoTracingCollectStatus();
	    return checkForAutoTracingWithClamp(aTCS);
	}
	return false;
    }

    /**
     * Check if the passed in auto-tracing status requires automatic tracing by
     * obeying the clamps and returns an boolean value. If tracing is needed the
     * value returned by the method is "true" else its "false".
     *
     * @param atcs
     *            The passed in object defining auto-tracing status
     *
     * @return true or false
     */
    public static boolean checkForAutoTracingWithClamp(AutoTracingCollectStatus atcs) {
	if (sAutoTracingEnabled) {
	    boolean isLocalAutoTraceMarked = checkLocalAutoTraceTrigger(atcs);
	    if (isLocalAutoTraceMarked) {
		// Priority traces are counted against their own clamp. The clamp helper's answer is
		// returned, so a marked status can still give false.
		if (atcs.isPriorityTrace()) {
		    return AutoTracingClampHelper.checkPriorityClampAndIncrement();
		}
		return AutoTracingClampHelper.checkClampAndIncrement();
	    }
	}
	return false;
    }

    /**
     * Marks the passed in stack element for auto tracing. The passed in stack
     * element is marked for auto tracing by setting the values of the parameters
     * in the attributes.
     *
     * @param se
     *            The passed in stack element
     * @param triggerID
     *            Gives an idea of what has triggered this auto traced transaction
     * @param detail
     *            More details about what has triggered this auto traced
     *            transaction
     */
    public static void markForAutoTracingInternal(InvocationData se, String triggerID, String detail) {
	// Same as the four-argument form with a non-priority trace.
	markForAutoTracingInternal(se, triggerID, detail, false);
    }

    public static void markForAutoTracingInternal(InvocationData se, String triggerID, String detail, boolean priorityTrace) {
	if (!sAutoTracingEnabled) {
	    return;
	}

	// Both marks are written, so this process and any downstream process see the same trigger and
	// detail.
	markForLocalAutoTraceTrigger(se, triggerID, detail, priorityTrace);
	markForCrossProcessAutoTraceTrigger(se, triggerID, detail, priorityTrace);
    }

    /**
     * Clears the local and cross process auto tracing marks of the passed in
     * stack element.
     *
     * @param id
     *            The InvocationData.
     */
    public static void clearAutoTracingInternal(InvocationData id) {
	clearLocalAutoTraceTrigger(id);
	clearCrossProcessAutoTraceTrigger(id);
    }

    /**
     * Checks whether the passed in auto-tracing status requests tracing.
     *
     * @param aTCS
     *            The passed in AutoTracingCollectStatus, may be null.
     * @return true if the status is present and should be traced.
     */
    private static boolean checkLocalAutoTraceTrigger(AutoTracingCollectStatus aTCS) {
	if (aTCS != null && aTCS.shouldTrace()) {
	    return true;
	}
	return false;
    }

    /**
     * Parses the incoming "IsAutoTraced" value, laid out as "priority:reason[:component]". An
     * absent value, or "0" (what clearing writes), means no trigger. On a match the invocation is
     * marked locally and outgoing, and the async virtual stack is marked too, so the trigger is
     * passed further downstream.
     */
    public static boolean checkAndPropagateCrossProcessAutoTraceTrigger(InvocationData id, AutoTracingCollectStatus aTCS) {
	SharedCrossProcessData cache = id.getSharedCrossProcessData();
	if (cache != null) {
	    String autoTracedParam = cache.getStringParamIn("IsAutoTraced");
	    if (autoTracedParam != null && !autoTracedParam.equals("0")) {
		// For example, "1:Stall:Servlet" gives priority true, reason "Cross Process Trigger -
		// Stall" and component "Servlet". Tokens after the third are dropped. A reason holding ':'
		// is cut at the colon. "1:" splits to one token, because split drops trailing empty
		// strings, so it returns false.
		String[] tokens = autoTracedParam.split(":");
		if (tokens.length < 2) {
		    return false;
		}
		// Any first token other than "0" counts as priority.
		boolean priority = !tokens[0].equals("0");
		String reason = tokens[1];
		String component = null;
		if (tokens.length > 2) {
		    component = tokens[2];
		}

		// The prefix is added only when missing, so a trigger passed on through several processes
		// keeps a single prefix.
		if (!reason.startsWith("Cross Process Trigger")) {
		    reason = "Cross Process Trigger - " + reason;
		}
		markForAutoTracingInternal(id, reason, component, priority);
		AsyncVirtualStack.markForAutoTracing(id, reason, component, priority);
		return true;
	    }
	}
	return false;
    }

    /**
     * Marks the passed in stack element for auto tracing. The passed in stack
     * element is marked for auto tracing by setting the values of the parameters
     * in the attributes.
     *
     * @param id
     *            The InvocationData
     * @param reason
     *            Gives an idea of what has triggered this auto traced transaction
     * @param detail
     *            More details about what has triggered this auto traced
     *            transaction
     */
    private static void markForLocalAutoTraceTrigger(InvocationData id, String reason, String detail, boolean priority) {
	AutoTracingCollectStatus aTCS = id.getAutoTracingCollectStatus();
	// There could be cases where the object is null. Handling null case here.
	if (aTCS == null) {
	    // Created on demand so the first trigger on an invocation has a status to record into.
	    aTCS = new AutoTracingCollectStatus();
	    id.setAutoTracingCollectStatus(aTCS);
	}
	aTCS.addTraceComponent(reason, detail, priority);
    }

    /**
     * Marks the passed in stack element for auto tracing. The passed in stack
     * element is marked for auto tracing by setting the values of the parameters
     * in the attributes.
     *
     * @param id
     *            The InvocationData
     * @param triggerID
     *            Gives an idea of what has triggered this auto traced transaction
     * @param detail
     *            More details about what has triggered this auto traced
     *            transaction
     */
    private static void markForCrossProcessAutoTraceTrigger(InvocationData id, String triggerID, String detail, boolean priorityTrace) {
	SharedCrossProcessData cache = id.getSharedCrossProcessData();
	if (cache == null) {
	    // The cross-process cache is created if absent, so the outgoing mark is always written.
	    id.ensureCrossProcessCache();
	    cache = id.getSharedCrossProcessData();
	}

	// Outgoing layout is "priority:trigger[:detail]". For example, priority true, trigger "Stall"
	// and a null detail give "1:Stall". This is the layout
	// checkAndPropagateCrossProcessAutoTraceTrigger parses.
	StringBuilder autoTracingParam = new StringBuilder((priorityTrace?"1":"0"));
	autoTracingParam.append(":");
	autoTracingParam.append(triggerID);
	if (detail != null) {
	    autoTracingParam.append(":");
	    autoTracingParam.append(detail);
	}
	cache.addParamOut("IsAutoTraced", autoTracingParam.toString());
    }

    /**
     * Clears the local auto tracing status of the passed in stack element.
     *
     * @param id
     *            The InvocationData.
     */
    private static void clearLocalAutoTraceTrigger(InvocationData id) {
	AutoTracingCollectStatus aTCS = id.getAutoTracingCollectStatus();
	// A null status means nothing was marked locally.
	if (aTCS != null) {
	    aTCS.clear();
	}
    }

    /**
     * Resets the outgoing cross process auto tracing parameter of the passed in
     * stack element, if it was set.
     *
     * @param id
     *            The InvocationData.
     */
    private static void clearCrossProcessAutoTraceTrigger(InvocationData id) {
	SharedCrossProcessData cache = id.getSharedCrossProcessData();
	if (cache == null) {
	    return;
	}
	// Only an outgoing value that was already set is reset. It is overwritten with "0" rather than
	// removed, and the incoming parser reads "0" as no trigger.
	String autoTracedParam = cache.getStringParamOut("IsAutoTraced");
	if (autoTracedParam != null) {
	    cache.addParamOut("IsAutoTraced", "0");
	}
    }

    /**
     * Sets up auto tracing triggers, if the triggers are metric threshold
     * triggers. A non-null prefix is prepended to the metric URL of each trigger.
     *
     * @param triggers    the triggers
     * @param metricPrefix the metric prefix
     * @return whether the triggers were successfully set
     */
    public static boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix){
	AgentMetricThresholdTrigger trig;
	// triggers must not be null. The first element decides the whole call: an empty array, or a
	// first element that is not a metric threshold trigger, gives false and sets nothing. Later
	// elements of another type leave null slots in the array passed on.
	if((triggers.length > 0) && (triggers[0] instanceof AgentMetricThresholdTrigger)){
	    AgentMetricThresholdTrigger[] metricTriggers = new AgentMetricThresholdTrigger[triggers.length];
	    for(int i=0; i<triggers.length; i++){
		if(triggers[i] instanceof AgentMetricThresholdTrigger){
		    trig = (AgentMetricThresholdTrigger) triggers[i];
		    // A prefix "A|" on URL "B:Responses" gives "A|B:Responses". A new trigger is built, so
		    // the caller's trigger objects are not altered.
		    if (metricPrefix != null) {
			// prefix the metric URL, keeping the metric type and the threshold
			trig = new AgentMetricThresholdTrigger(new AgentMetric.AgentMetricKey(metricPrefix + trig.getMetricKey().getAttributeURL(),
				trig.getMetricKey().getAttributeType()),
				trig.getElapsedTimeThreshold()
				);  
		    }
		    metricTriggers[i] = trig;
		}
	    }
	    return WilyTransactionStructure.getInstance().setElapsedTimeAutoTracingThresholds(metricTriggers);
	}
	return false;
    }

    /**
     * Mirrors setAutoTracingTriggers, so the same prefixed keys are derived for removal as were
     * used when setting.
     */
    public static boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix){
	AgentMetricThresholdTrigger trig;
	if((triggers.length > 0) && (triggers[0] instanceof AgentMetricThresholdTrigger)){
	    AgentMetricThresholdTrigger[] metricTriggers = new AgentMetricThresholdTrigger[triggers.length];
	    for(int i=0; i<triggers.length; i++){
		if(triggers[i] instanceof AgentMetricThresholdTrigger){
		    trig = (AgentMetricThresholdTrigger) triggers[i];
		    if (metricPrefix != null) {
			// prefix the metric URL, keeping the metric type and the threshold
			trig = new AgentMetricThresholdTrigger(new AgentMetric.AgentMetricKey(metricPrefix + trig.getMetricKey().getAttributeURL(),
				trig.getMetricKey().getAttributeType()),
				trig.getElapsedTimeThreshold()
				);  
		    }
		    metricTriggers[i] = trig;
		}
	    }
	    return WilyTransactionStructure.getInstance().clearElapsedTimeAutoTracingThresholds(metricTriggers);
	}
	return false;
    }

    /**
     * Always returns true. The structure's clear call returns nothing to report.
     */
    public static boolean clearAllAutoTracingTriggers(){
	WilyTransactionStructure.getInstance().clearAllElapsedTimeAutoTracingThresholds();
	return true;	
    }
}
