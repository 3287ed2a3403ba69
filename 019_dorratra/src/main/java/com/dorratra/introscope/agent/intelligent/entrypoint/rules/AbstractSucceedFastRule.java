package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;

/**
 * 
 * Special class for "selection" class of rules, in-fact we can 
 * also call them as "SUCCEED FAST" rules.
 * 
 * When doExecute returns true, the element is marked as candidate
 * and the rest of the chain is not executed.
 */

public abstract class AbstractSucceedFastRule extends AbstractRule 
{
    
    @Override
    public void execute( int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status, RuleChain ruleChain )
    {
        boolean result = doExecute( currentElementIndex, trace, status );
        if ( result )
        {
            status.markAsCandidate();
            if ( Logger.isDebugEnabled() )
            {
                Logger.logDebugMessage( "SucceedFast Rule: " + toString() + " has marked element:" +
                        trace[currentElementIndex] + " as candidate." );
            }
        }
        else
        {
            // The chain continues only on false. A true result ends evaluation for this element,
            // so later fail-fast rules cannot un-mark it.
            ruleChain.doExecuteNextRule( currentElementIndex, trace, status );
        }
    } 
}
