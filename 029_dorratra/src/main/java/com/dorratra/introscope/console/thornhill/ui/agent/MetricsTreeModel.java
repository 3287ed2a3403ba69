/*
 * Builds a Swing tree that groups agents under host and process nodes, with one subtree model per
 * agent. Agent-manager events reach the inner listener, are filtered by domain, and are passed
 * through invokeLater to the Swing event thread. There the Sync methods create any missing host
 * and process models, attach an AgentTreeModel for each agent, and later remove it and prune
 * process and host nodes that have become empty. Three hashtables link agents, (host, process)
 * keys and host names to their models, and they must stay in step with the tree. Host models go
 * into the parent model when one is given, otherwise into this model.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgentEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.investigator.IInvestigatorTreeModel;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorTreeInitializedListener;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
    General Comment.  This guy, despite its name, publishes agents nodes.
    It does so while taking care to inject intermediate processes/hosts nodes
    so that metrics "cluster". */
public class MetricsTreeModel
extends CoalescedTreeModel
implements IInvestigatorTreeModel
{
    private static final long serialVersionUID = -1401517408912477198L;    
    
    private final AgentManagerUserInterface fAgentUI; 
    private final IGizmoManagerEventListener fAgentAvailabilityListener;
    
    
    /**
     * An entry is added when the agent's tree is attached and removed when the agent disappears,
     * so a null lookup means the agent is not shown.
     */
    private final Hashtable fAgentToTreeModelMap;  //Maps agents to AgentTreeModels
    /**
     * Keyed by ProcessKey, so two processes with the same name on different hosts get separate
     * nodes.
     */
    private final Hashtable fProcessTreeModelMap;  //Maps ProcessKeys to CoalescedTreeModels
    private final Hashtable fHostTreeModelMap;      //Maps hostnames to host CoalescedTreeModels

    /**
     * A separate instance built like the one passed to super; it orders the children of the host
     * and process models.
     */
    private final Comparator fComparator;
    
    
    /**
     * The domain this tree is limited to; a null domain, or one named SuperDomain, turns filtering
     * off (see domainMatches).
     */
    private final ThornhillDomain fDomain;
    
    
    /**
     * Copied into each agent tree model when it is created, so a later change does not reach trees
     * already built.
     */
    private AgentMetricSpecifier fMetricDisplayFilter;
    
    
    //Entities that can register for a post-init notification
    private InvestigatorTreeInitializedListener fPostInitListener = null;
    
    
    //Our parent model
    private final CoalescedTreeModel fParentModel;
    
    
    
    /**
     * The root is labelled with the localized Metric_Plural_Noun string. Passing false for
     * startListeningImmediately defers events until startListening or startListeningSync is
     * called, which lets a subclass set up its own fields first.
     */
    public MetricsTreeModel(AgentManagerUserInterface agentUI, ThornhillDomain domain, boolean startListeningImmediately, CoalescedTreeModel parentModel)
    {
        super(agentUI.getStringLocalizer().IStringLocalizer_getLocalizedString("Metric_Plural_Noun"), new ThornhillObjectComparator(agentUI.getCollator(), agentUI.getStringLocalizer())); 
        fAgentUI = agentUI;
        
        
        
        fAgentToTreeModelMap = new Hashtable();        
        fProcessTreeModelMap = new Hashtable();
        fHostTreeModelMap = new Hashtable();
        
        fDomain = domain;

        fComparator = new ThornhillObjectComparator(agentUI.getCollator(), agentUI.getStringLocalizer());
        
        
        fMetricDisplayFilter = null;
        
        
        fParentModel = parentModel;
        
        
        // Must be assigned before startListening, which registers this instance with the agent
        // manager.
        fAgentAvailabilityListener = new AgentAvailabilityListener();
        if (startListeningImmediately == true)
        {
            startListening();
        }
    }
    
    
    protected AgentManagerUserInterface getAgentUI()
    {
        return fAgentUI;
    }
    
    
    /**
     * With no parent model, host nodes are added directly under this model's root.
     */
    public MetricsTreeModel(AgentManagerUserInterface agentUI, ThornhillDomain domain, boolean startListeningImmediately)
    {
        this(agentUI, domain, startListeningImmediately, null);
    }
    
    
    /**
     * Passes true for the synch flag; PostRewindTaskableMetricsTreeModel asserts right after this
     * call that the rewind-complete event has already arrived.
     */
    public void startListeningSync()
    {
        boolean synch = true;
        fAgentUI.getAgentManager().addBroadcastListenerWithRewind(fAgentAvailabilityListener, synch);
    }
    
    
    public void startListening()
    {
        fAgentUI.getAgentManager().addBroadcastListenerWithRewind(fAgentAvailabilityListener);
    }
   
    
    /**
     * Unregisters first so no further events are delivered, then tears down every agent tree model
     * currently in the map.
     */
    public synchronized void tearDown()
    {
        fAgentUI.getAgentManager().removeBroadcastListener(fAgentAvailabilityListener);
        teardownAllAgentTreeModels(); 
    }
    
    private void teardownAllAgentTreeModels()
    {
        Enumeration agentTreeModelsEnum = fAgentToTreeModelMap.elements();
        while (agentTreeModelsEnum.hasMoreElements())
        {
            AgentTreeModel anAgentTreeModel = (AgentTreeModel) agentTreeModelsEnum.nextElement();
            anAgentTreeModel.tearDown();
        }
    }
    
    
    /**
     * Factory hook overridden by PostRewindTaskableMetricsTreeModel; this version applies the
     * current metric display filter to the new model.
     */
    protected AgentTreeModel makeNewAgentTreeModel(AgentManagerUserInterface agentUI, ThornhillAgent agent, boolean startListeningImmediately)
    {
        AgentTreeModel model = new AgentTreeModel(agentUI, agent);
        model.setMetricDisplayFilter(fMetricDisplayFilter);
        
        return model;
    }
    

    
    public void setPostInitListener(InvestigatorTreeInitializedListener listener)
    {
        fPostInitListener = listener;
    }
    
    /**
     * Overrides the inherited add so that host models created in getProcessTreeModelForAgentSync
     * go into the parent model when one exists; trimTreeSync removes them from the same place.
     */
    public void addTreeModelSync(TreeModel model)
    {
        if (fParentModel != null)
        {
            fParentModel.addTreeModelSync(model);
        }
        else
        {
            super.addTreeModelSync(model);
        }
    }
    
    /**
     * Runs on the Swing event thread. For each agent it finds or creates the host and process
     * models, records a new agent tree model in fAgentToTreeModelMap and attaches it under the
     * process node.
     */
    private void noticeAgentsAvailableSync(ThornhillAgent[] agents)
    {
        for (ThornhillAgent agent : agents)
        {
            CoalescedTreeModel processTreeModel = getProcessTreeModelForAgentSync(agent);
            DefaultMutableTreeNode processTreeRoot = (DefaultMutableTreeNode) processTreeModel.getRootSync();
            ThornhillProcess userObject = (ThornhillProcess) processTreeRoot.getUserObject();            

            AgentTreeModel model = makeNewAgentTreeModel(fAgentUI, agent, false);
            fAgentToTreeModelMap.put(agent, model);
            
            processTreeModel.addTreeModelSync(model);
        }
        
        // The post-init listener fires after the first batch is handled, even an empty one, and is
        // then cleared so later batches do not trigger preselection again.
        if (fPostInitListener != null)
        {
            fPostInitListener.handlePreSelection();
            fPostInitListener = null;
        }
        
    }    
    
    

    /**
     * Hands the batch to the Swing event thread with invokeLater, where all tree changes in this
     * class are made through the Sync methods.
     */
    private void noticeAgentsAvailableAsync(final ThornhillAgent[] agents)
    {
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
                noticeAgentsAvailableSync(agents);
            }
        });        
    }
    
    protected void noticeRewindComplete() 
    {
    }
    
    
    /**
     * Looks up or creates the process model first so that trimTreeSync finds both the host and the
     * process entries in the maps. It then detaches and tears down the agent's tree and prunes
     * empty ancestors.
     */
    private void noticeAgentDissappearedSync(final ThornhillAgent agent)
    {
        CoalescedTreeModel processTreeModel = getProcessTreeModelForAgentSync(agent);

        AgentTreeModel agentTreeModel = (AgentTreeModel) fAgentToTreeModelMap.remove(agent);
        // An agent that disappears without ever having been added trips the assertion but is still
        // handled, and only the trimming takes place.
        Assertion.wilyAssert(agentTreeModel != null);

        if (agentTreeModel != null)
        {
            processTreeModel.removeTreeModelSync(agentTreeModel);
            agentTreeModel.tearDown();
        }
        
        trimTreeSync(agent);
    }
    
    
    /**
     * The same invokeLater hand-off as noticeAgentsAvailableAsync.
     */
    private void noticeAgentDissappearedAsync(final ThornhillAgent agent)
    {
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
                 noticeAgentDissappearedSync(agent);
            }
        });        
    }
    
    
    /**
     * Finds the process model for the agent's host and process names, creating any missing level
     * along the way. Example: for agents on host h1 in processes p1 and then p2, the first call
     * creates host h1 and process p1 under it. The second call finds no entry for p2, reuses host
     * h1 and its ThornhillHost root object, and adds p2 beside p1.
     */
    private CoalescedTreeModel getProcessTreeModelForAgentSync(ThornhillAgent agent)
    {
        String hostName = agent.getAgentName().getHost();
        String processName = agent.getAgentName().getProcess();
        
        ProcessKey processKey = new ProcessKey(hostName, processName);
        
        CoalescedTreeModel processTreeModel = (CoalescedTreeModel) fProcessTreeModelMap.get(processKey);
        if (processTreeModel == null)
        {
            CoalescedTreeModel hostTreeModel = (CoalescedTreeModel) fHostTreeModelMap.get(hostName);
            ThornhillHost thornhillHost;
            
            if (hostTreeModel == null)
            {
                thornhillHost = new ThornhillHost(agent, hostName);
                hostTreeModel = new CoalescedTreeModel(thornhillHost, fComparator);
                fHostTreeModelMap.put(hostName, hostTreeModel);
                
                // Goes through the overridden addTreeModelSync, so the host lands in the parent
                // model if one was given.
                addTreeModelSync(hostTreeModel);               
            }
            else
            {
                // The existing ThornhillHost is reused as the owner of the new process, so all
                // processes under a host share one host object.
                DefaultMutableTreeNode castRoot = (DefaultMutableTreeNode) hostTreeModel.getRoot();
                thornhillHost = (ThornhillHost) castRoot.getUserObject();
            }
                
            ThornhillProcess thornhillProcess = new ThornhillProcess(agent, thornhillHost, processName);
            processTreeModel = new CoalescedTreeModel(thornhillProcess, fComparator);
            fProcessTreeModelMap.put(processKey, processTreeModel);
            
            hostTreeModel.addTreeModelSync(processTreeModel);
        }
        return processTreeModel;
    }
    
    
    /**
     * Removes the process node once its last agent is gone, then the host node once its last
     * process is gone. Example: removing the only agent in h1/p1 while h1/p2 still has agents
     * drops p1 but keeps h1.
     */
    private void trimTreeSync(ThornhillAgent agent)
    {
        
        String hostName = agent.getAgentName().getHost();
        String processName = agent.getAgentName().getProcess();
        
        ProcessKey processKey = new ProcessKey(hostName, processName);

        CoalescedTreeModel hostTreeModel = (CoalescedTreeModel) fHostTreeModelMap.get(hostName);
        CoalescedTreeModel processTreeModel = (CoalescedTreeModel) fProcessTreeModelMap.get(processKey);
        
        //Drop the process and host nodes once they have no children left
        DefaultMutableTreeNode processNode = (DefaultMutableTreeNode) processTreeModel.getRoot();
        if (processNode.getChildCount() == 0)
        {
            hostTreeModel.removeTreeModelSync(processTreeModel);
            fProcessTreeModelMap.remove(processKey);
        }

        
        DefaultMutableTreeNode hostNode = (DefaultMutableTreeNode) hostTreeModel.getRoot();
        if (hostNode.getChildCount() == 0)
        {
            // Mirrors addTreeModelSync: the host is removed from whichever model it was added to.
            if (fParentModel != null)
            {
                fParentModel.removeTreeModelSync(hostTreeModel);
            }
            else
            {
                removeTreeModelSync(hostTreeModel);            
            }
            
            fHostTreeModelMap.remove(hostName);
        }
        
    }
    
    
    
    /**
     * Hook called in gizmosAdded for each domain-matching agent before the batch is handed to the
     * Swing thread; it is empty here and overridden by PostRewindTaskableMetricsTreeModel.
     */
    protected void noticeAgentNoticed(ThornhillAgent agent)
    {        
    }    
    
    
    
    public AgentTreeModel getAgentTreeModel(ThornhillAgent agent)
    {
        return (AgentTreeModel) fAgentToTreeModelMap.get(agent);
    }
    

    
    /**
     * Returns null when the metric's agent has no tree here, for example because its domain was
     * filtered out or it has disappeared; otherwise the lookup is delegated to that agent's tree.
     */
    public TreeNode getTreePathForMetric(ThornhillMetric metric)
    {
        ThornhillAgent agent = metric.getOwningThornhillAgent();
        
        AgentTreeModel agentTree = getAgentTreeModel(agent);
        if (agentTree == null)
        {
            return null;
        }
        
        
        TreeNode treeNode = agentTree.fetchMetric(metric);
        
        
        return treeNode;
    }
    
    
    
    /**
     * The same lookup as getTreePathForMetric, but for a metric path.
     */
    public TreeNode getTreePathForMetricPath(ThornhillMetricPath metricPath)
    {
        ThornhillAgent agent = metricPath.getOwningThornhillAgent();
        
        AgentTreeModel agentTree = getAgentTreeModel(agent);
        if (agentTree == null)
        {
            return null;
        }
        
        
        TreeNode treeNode = agentTree.fetchMetricPath(metricPath);
        
        
        return treeNode;
    }
    
    
    
    /**
     * Returns true for every domain when fDomain is null or named SuperDomain; otherwise it
     * returns true only for a domain equal to fDomain.
     */
    private boolean domainMatches(ThornhillDomain domain)
    {
        boolean isTheMatch = true;
        
        if ((fDomain != null) && (!"SuperDomain".equals(fDomain.getName())))
        {
            isTheMatch = fDomain.equals(domain);        
        }
                
        return isTheMatch;
    }
    
    
    
    /**
     * Receives agent-manager events; the add and disappear handlers filter by domain and forward
     * to the Async methods.
     */
    private final class AgentAvailabilityListener extends AgentManagerEventAdapter
    {
        protected void gizmosAdded(Collection gizmos)
        {
            // Copied so that entries can be removed through the iterator without changing the
            // caller's collection.
            Collection agents = new ArrayList(gizmos);
            
            //Need to take agent domain into account
            for (Iterator agentIter=agents.iterator(); agentIter.hasNext();)
            {
                ThornhillAgent agent = (ThornhillAgent) agentIter.next();
                if (domainMatches(agent.getThornhillDomain()))
                {
                    noticeAgentNoticed(agent);
                }
                else
                {
                    agentIter.remove();
                }
            }
            
            
            // The filtered array may be empty; it is queued anyway, which lets the post-init
            // listener fire.
            noticeAgentsAvailableAsync((ThornhillAgent[]) agents.toArray(new ThornhillAgent[0]) );
        }
        
        
        
        /**
         * Agents outside the domain are ignored, matching gizmosAdded, which never added them.
         */
        public void IGizmoManagerEventListener_gizmoDisappeared(final ThornhillGizmoEvent event)
        {
            ThornhillAgentEvent typedEvent = castThornhillEventToThornhillAgentEvent(event);     
            ThornhillAgent agent = typedEvent.getThornhillAgent();
            if (domainMatches(agent.getThornhillDomain()))
            {
                noticeAgentDissappearedAsync(agent);
            }
        }
        
        
        /**
         * Forwarded to the noticeRewindComplete hook, which is empty in this class.
         */
        public void IGizmoManagerEventListener_gizmosRewindComplete(final ThornhillGizmoEvent event)
        {
            noticeRewindComplete();
        }
    }
    
    

    private final class ProcessKey
    {
        private final String fHostName, fProcessName;
        
        
        public ProcessKey(String hostName, String processName)
        {
            fHostName = hostName;
            fProcessName = processName;
        }
        
        /**
         * Hashes the concatenated names, so equal keys always hash the same. Pairs such as (ab, c)
         * and (a, bc) share a hash but are told apart by equals.
         */
        public int hashCode()
        {
            return new String(fHostName + fProcessName).hashCode();
        }
        
        public boolean equals(Object o)
        {
            ProcessKey castKey = (ProcessKey) o;
            if ((fHostName.equals(castKey.fHostName)) && (fProcessName.equals(castKey.fProcessName)))
            {
                return true;
            }
            return false;
        }
        
        
        public String toString()
        {
            return fHostName + ", " + fProcessName;
        }
    }
    
    
    /**
     * Only affects agent tree models created after this call.
     */
    public void setMetricDisplayFilter(AgentMetricSpecifier filter)
    {
        fMetricDisplayFilter = filter;
    }
    
}
