/*
 * Per-stack feature that holds at most one pending error message for its blame stack and, when the
 * next frame pops, sends an error snapshot for that frame if snapshots are enabled and the
 * throttle allows it. flagErrorInManagedApplication stores the message, sets the transaction trace
 * filter's error flag and annotates the current frame. onAfterPop then consumes the message and
 * restores the NoErrorString sentinel. A set of already-flagged messages blocks repeats until
 * reset clears it. A configuration listener registered in the constructor updates the throttle
 * count and is removed in tearDown.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AgentSideErrorTransactionTraceFilter;
import com.dorratra.introscope.util.Log;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ErrorSnapshotFeature implements IBlameStackFeature, IErrorSnapshotFeature {


    /**
     * The blame stack this feature is attached to; its emptiness gates flagging, and it builds and
     * sends the snapshot.
     */
    private BlameStackFeatureBlameStack stack;

    private Throttle throttle;
    /**
     * Message pending for the next pop; holds the NoErrorString constant when nothing is pending.
     */
    private String errorString;

    public static final String NoErrorString = "NoError";
    private final ComponentTracer fComponentTracer;
    private IAgent fAgent;
    public IConfigurationListener fListener;
    
    /**
     * Messages flagged since the last reset; a message already in this set cannot be flagged
     * again.
     */
    private Set errorStrings;
    

    /**
     * Constructs a new error trace instance
     */
    public ErrorSnapshotFeature(Throttle throttle, BlameStackFeatureBlameStack stack, ComponentTracer componentTracer) {
        super();
        this.throttle = throttle;
        this.stack = stack;
        this.fComponentTracer = componentTracer;
        this.errorStrings = new HashSet(); 
        this.errorString = NoErrorString;
        // If the agent is unavailable, fAgent and fListener stay null, so no throttle updates
        // arrive and tearDown skips the removal.
        try {
            fAgent = AgentShim.getAgent();
            fListener = new IConfigurationListener() {
                public void onChange(IndexedProperties props) {
                    updateThrottleCount(props);
                }
            };
            fAgent.addConfigurationListener(fListener);
        } catch (AgentNotAvailableException anae) {
            AgentShim.handleError("ErrorSnapshotFeature cannot access agent through AgentShim", anae);
        }
    }
    
 
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature#onBeforePush(com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry)
     */
    public void onBeforePush(BlameStackFeatureStackEntry entry) {
        //nothing to do when a frame is pushed
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature#onAfterPop(com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry, com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry)
     */
    public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry) {
        // Compares by reference with the sentinel constant that the constructor sets and each pop
        // restores.
        if (errorString != NoErrorString ) {
			if (ErrorReportingService.fIsSnapshotEnabled) {
				sendErrorSnapshot(poppedEntry);
			}
            // Cleared even when snapshots are disabled or the throttle refuses, so each flagged
            // error is reported for at most one popped frame and a new error can then be flagged.
            errorString = NoErrorString;
        }
    }
    
    /**
     * Flags the error on the current stack. Returns true only if the stack is
     * not empty, no error is pending yet and this error message has not been
     * recorded before since the last reset.
     */
    public boolean flagErrorInManagedApplication(String errorMessage) {
    	boolean result = false;

    	if (!stack.IBlameStack_isEmpty()) {
	        if (errorString == NoErrorString) {
	        	// Set.add returns false for a repeat: flagging "X", popping, then flagging "X"
	        	// again returns false until reset clears the set.
	        	if(errorStrings.add(errorMessage)){
	        	errorString = errorMessage;
	            AgentSideErrorTransactionTraceFilter.AnyErrorFlag.set(Boolean.TRUE);
	            annotateFrameWithError( errorMessage );
			    result = true;
	        	}
	        }
    	}
        
        return result;
    }

    private void sendErrorSnapshot(BlameStackFeatureStackEntry poppedEntry) {
		// A refused request drops only this snapshot; onAfterPop still clears the pending message.
		if (!throttle.request()) {
		    Log.out.debug("Throttling an error snapshot");
		    return;
		}

		Log.out.debug("Sending an error snapshot");
		HashMap rootParams = new HashMap();
		rootParams.put("Trace Type", "ErrorSnapshot");
		stack.makeAndSendSnapshot(poppedEntry, rootParams);
	}

	/* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature#tearDown()
     */
    public void tearDown() {
        if (fAgent != null) {
            fAgent.removeConfigurationListener(fListener);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature#setFrontBoundary(java.lang.String)
     */
    public void setFrontBoundary(String component) {
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature#setEndBoundary(java.lang.String)
     */
    public void setEndBoundary(String component) {
    }


    public void annotateFrameWithError(String string){
        // The message is cut to the InvocationData size limit before it becomes the "Error
        // Message" parameter on the component tracer.
        String limitedString = InvocationData.limitSize( string );
        fComponentTracer.addExtraParameter( "Error Message", limitedString );
    }
    
    /**
	 * Clears the error messages recorded so far, so that errors seen earlier
	 * can be flagged again.
	 */
	public void reset() {
		errorStrings.clear();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.errors.IErrorSnapshotFeature#setThrottle(com.dorratra.introscope.agent.errors.Throttle)
	 */
	public void setThrottle(Throttle throttle) {
		this.throttle = throttle;
	}
	
    public void updateThrottleCount(IndexedProperties indexedProps) {
        int throttleCount = indexedProps.safeGetPositiveIntProperty(ErrorReportingService.ThrottleKey, ErrorReportingService.DefaultThrottle, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
        // Changes the count on the throttle object this feature holds, which is the one passed at
        // construction or to setThrottle.
        throttle.setThrottle(throttleCount);
    }


}
