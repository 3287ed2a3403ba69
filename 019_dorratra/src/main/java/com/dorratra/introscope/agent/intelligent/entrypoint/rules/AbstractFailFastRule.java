package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

/**
 * 
 * Special class for "filter-out" class of rules, in-fact we can 
 * also call them as "FAIL FAST" rules.
 * 
 * When doExecute returns false, the element is un-marked as candidate
 * and the rest of the chain is not executed.
 */

public abstract class AbstractFailFastRule extends AbstractRule 
{

    /**
     * This a method of class {@link AbstractRule} being overridden. Here we test for failure,
     * if the test fails then it unmarks the given element as candidate method/element. 
     * @param currentElementIndex
     * @param trace
     * @param status
     * @param ruleChain
     */
    @Override
    public void execute( int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status, RuleChain ruleChain )
    {      
        // On false the chain stops here. Later rules never run for this element, so no later
        // selecting rule can mark it again.
        boolean result = doExecute( currentElementIndex, trace, status );
        if ( !result )
        {
            status.unMarkAsCandidate();
            if ( Logger.isDebugEnabled() )
            {
                String message = "FailFast Rule: " + toString() + " has un-marked element:" +
                                  trace[currentElementIndex] + " as candidate.";
                // After un-marking, the message is logged at debug level only if the status still
                // reports a candidate; otherwise it goes to trace level.
                if ( status.isMarkedAsCandidate() )
                {
                    Logger.logDebugMessage( message );
                }
                else
                {
                    if ( Logger.isTraceEnabled() )
                    {
                        Logger.logTraceMessage( message );
                    }
                }
            }
        }
        else
        {
            // A passing fail-fast rule marks nothing. The element keeps whatever earlier rules
            // decided, and the chain continues.
            ruleChain.doExecuteNextRule( currentElementIndex, trace, status );
        }
    } 
}
