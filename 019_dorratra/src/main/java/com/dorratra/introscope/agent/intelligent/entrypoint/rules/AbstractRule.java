package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

/**
 * Base "mark" rule: a true result marks the element and the chain always continues. Later rules
 * therefore still run, and a later fail-fast rule can un-mark the element.
 */
public abstract class AbstractRule implements Rule 
{
    
    /**
     * This a method of class {@link Rule} being overridden. Here we test for valid
     * condition, if it's valid then it marks the given element as candidate method/
     * element, and also calls the next {@link Rule} in the chain to execute.
     * @param currentElementIndex
     * @param trace
     * @param status
     * @param ruleChain
     */
    @Override
    public void execute( int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status, RuleChain ruleChain )
    {
        boolean result =  doExecute( currentElementIndex,
                                             trace,
                                             status);
        if ( result )
        {
            // A false result never un-marks, so a mark set by an earlier rule stays.
            status.markAsCandidate();
            if ( Logger.isDebugEnabled() )
            {
                Logger.logDebugMessage("Rule: " + toString() + " has marked element:" +
                        trace[currentElementIndex] + " as candidate." );
            }
        }
        // Runs whether or not this rule marked the element.
        ruleChain.doExecuteNextRule( currentElementIndex, trace, status );
    }

    
    /**
     * Every sub-class must override this method and test for valid condition.
     * @param currentElementIndex
     * @param trace
     * @param status
     * @return indicates whether the situation is valid or not
     */
    public abstract boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status );
    
    @Override
    public String toString()
    {
        return Utils.formatStringRep( this.getClass().getSimpleName() );
    }
    
}
