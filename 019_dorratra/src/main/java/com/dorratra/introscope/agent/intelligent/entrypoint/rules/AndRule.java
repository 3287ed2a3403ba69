package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleChain;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RulesExecutionStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the generalized AND implementation of {@link Rule}.
 * This class holds a ruleset and represents AND of all the rules 
 */
public class AndRule extends AbstractRule
{
	/**
	 * CopyOnWriteArrayList lets addRule run while doExecute iterates without throwing. An
	 * iteration sees the rules present when it started.
	 */
	private List<Rule> ruleset = new CopyOnWriteArrayList<Rule>();
	/**
	 * The iterator and result carry state across the nested chain calls made within one doExecute.
	 * Both are reset at the start of each call.
	 */
	private Iterator<Rule> rulesIter = null;
	private boolean result = true;	
	
	public AndRule( Rule rule1, Rule rule2 )
	{
		ruleset.add( rule1 );
		ruleset.add( rule2 );		
	}
	
	public AndRule( Set<Rule> rules )
	{
		ruleset.addAll( rules );
	}
	
	
	/**
     * Executes the contained rules in order, each with its own execution status,
     * and returns true only if every rule marked the element as candidate.
     */
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status)
	{		
		//initialize an iterator on the ruleset and do check AND condition
		rulesIter = ruleset.iterator();		
		result = true;
		
		//make a call to first rule in the chain
		RuleChain chain = new RuleChain()
		{ 
		    @Override
		    public void doExecuteNextRule( int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status )
		    {
		    	boolean passed = false;		    		    	
		    	ExecutionStatus sts = null;
		        // Once any rule has failed, the remaining rules are not run.
		        if ( result )
		        {
		            Rule nextRule = getNextRuleInChain();
		            if ( nextRule != null )
		            {
		                // Each sub-rule gets its own fresh status, so a mark from one rule never
		                // counts as a pass for another. The outer status supplies only the
		                // candidate limits.
		                sts  = new RulesExecutionStatus( status.getMaxInitialCandidates(), status.getInitialCandidatesCount() );
		                nextRule.execute( currentElementIndex, trace, sts, this );
		                // A sub-rule that continues the chain runs the following rules before
		                // returning here. Its own pass is recorded only after those rules have
		                // run. A fail-fast or succeed-fast sub-rule that stops the chain ends the
		                // AND early. An empty ruleset yields true.
		                passed = sts.isMarkedAsCandidate();
		                result = result && passed;
		            }
		            
		        }		        
		    }
		    
		    protected Rule getNextRuleInChain()
		    {
		        Rule nextRule = null;
		        if ( rulesIter.hasNext() )
		        {
		            nextRule = (Rule) rulesIter.next();
		        }
		        return nextRule;
		    }
		};
		
		//call to chain
		chain.doExecuteNextRule( currentElementIndex, trace, status );
		
		//return the conclusion
		return result;	
	}	
	
	/**
	 * Adds a rule to the internal chain of rules
	 * after the instantiation of AndRule
	 * @param rule
	 */
	public void addRule(Rule rule)
	{
		ruleset.add( rule );
		
	}

}
