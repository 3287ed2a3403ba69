/*
 * Metrics tree that tracks which agents are still waiting for their own rewind. Agents noticed
 * before this model's rewind completes go on fAgentRewindWaitList. Each agent gets a
 * PostRewindTaskableAgentTreeModel whose post-rewind task takes that agent off the list again. The
 * superclass is built without listening, so the list exists before startListeningSync delivers any
 * agent.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.util.Vector;

public final class PostRewindTaskableMetricsTreeModel
extends MetricsTreeModel
{
    private static final long serialVersionUID = 5291565287702957975L;
    
    
    
    private Vector fAgentRewindWaitList;
    /**
     * Set when the manager's rewind-complete event arrives; agents noticed after that are not put
     * on the wait list.
     */
    private volatile boolean fSeenRewind;
    
    
    public PostRewindTaskableMetricsTreeModel(AgentManagerUserInterface agentUI, ThornhillDomain thornhillDomain, boolean startListeningImmediately)
    {
        super(agentUI, thornhillDomain, false);
        fAgentRewindWaitList = new Vector();
        

        if (startListeningImmediately == true)
        {
            startListeningSync();
            
            //We need to have rewound by this point.
            Assertion.wilyAssert(fSeenRewind == true);
        }
    }
    
    

    private void noticeAgentDone(ThornhillAgent agent)
    {
        fAgentRewindWaitList.remove(agent);
    }
    
    
    protected void noticeAgentNoticed(ThornhillAgent agent)
    {
        if (fSeenRewind == false)
        {
            fAgentRewindWaitList.add(agent);
        }
        else
        {
            //Dang, come in too late for rewind wait.  So no notices for you!
        }
    }
    
    /**
     * Must run on the Swing thread. The task removes this agent from the wait list once the
     * agent's own tree reports that its rewind is complete.
     */
    protected AgentTreeModel makeNewAgentTreeModel(AgentManagerUserInterface agentUI, final ThornhillAgent agent, boolean startListeningImmediately)
    {
        SwingAssertion.assertSwingSafe();
        
        
        Runnable task = new Runnable()
        {
            public void run()
            {
                noticeAgentDone(agent);
            }
        };
        
        
        return new PostRewindTaskableAgentTreeModel(agentUI, agent, task, startListeningImmediately);
    }
    
    
    protected void noticeRewindComplete() 
    {
        fSeenRewind = true;
    }
    
}
