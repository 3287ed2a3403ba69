/*
 * Agent tree model that runs a given task on the Swing event thread once its rewind completes. The
 * task is required. Listening starts only after the task is stored, so a rewind cannot arrive
 * before fPostRewindTask is set.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.wilyassert.Assertion;

import javax.swing.SwingUtilities;

public final class PostRewindTaskableAgentTreeModel
extends AgentTreeModel
{
    private static final long serialVersionUID = -8791957511140346272L;
    
    
    private Runnable fPostRewindTask;
    
    
    public PostRewindTaskableAgentTreeModel(AgentManagerUserInterface agentUI, ThornhillAgent agent, Runnable postRewindTask, boolean startListeningImmediately)
    {
        super(agentUI, agent);
        Assertion.wilyAssert(postRewindTask != null);
        fPostRewindTask = postRewindTask;
        
        
        if (startListeningImmediately == true)
        {
            startListening();
        }
    }
    
    
    protected void noticeRewindComplete() 
    {
        SwingUtilities.invokeLater(fPostRewindTask);
    }
    
}
