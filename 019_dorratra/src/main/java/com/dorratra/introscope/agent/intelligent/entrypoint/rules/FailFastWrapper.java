package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

/**
 * Wraps an AbstractRule to make the rule fail-fast: as soon as the wrapped rule returns
 * false, the element is un-marked as candidate and the rest of the chain is not executed.
 */
public class FailFastWrapper extends AbstractFailFastRule
{
    /**
     * Only the wrapped rule's doExecute is used. Its own execute, including its marking and chain
     * handling, is bypassed.
     */
    private AbstractRule rule;
    
    public FailFastWrapper(AbstractRule rule)
    {
       this.rule = rule;
    }
    
    /**
     * Returns the result of the wrapped rule, or false if there is no wrapped rule.
     */
    @Override
    public boolean doExecute( int currentElementIndex, IndexAwareTraceElement[] trace,
            ExecutionStatus status )
    {
        // A null wrapped rule counts as failure, which un-marks the element and stops the chain.
        if (rule != null)
        {
            return rule.doExecute( currentElementIndex, trace, status );
        }
        return false;
    }
}
