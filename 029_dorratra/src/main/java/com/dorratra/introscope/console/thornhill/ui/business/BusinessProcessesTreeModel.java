/*
 * Builds the "By Business Service" tree, whose root merges one sub-model per business process
 * through the coalesced model's add and remove methods. The constructor looks up the business
 * segment manager through the post office, finds the owning business agent and sets a root node.
 * Creating that node registers a listener with the triage map data source manager. Add and remove
 * notifications are moved onto the Swing event thread, where per-process models are created or
 * torn down and kept in a map keyed by process name. The path lookups and tearDown all work
 * through that map.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.application.common.business.IBusinessSegmentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcesses;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.ITriageMapDataSourceListener;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.TriageMapDataSourceManager;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorTreeInitializedListener;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.util.CloseableTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class BusinessProcessesTreeModel extends CoalescedTreeModel {
	private static final long serialVersionUID = 1L;

	private BusinessUserInterface fBusinessUI;
	private AppInvestigatorTree fTree;
	private ApplicationManager fApplicationManager;
	private PostOffice fMainPO;
	private ThornhillAgent fBusinessAgent;
	/**
	 * Keyed by process name, so every lookup and removal is by name and two processes with the
	 * same name share one entry.
	 */
	private Map<String,BusinessProcessTreeModel> fBusinessToTreeModelMap;
	private TriageMapDataSourceManager fTriageMapDataSourceManager;
	private IBusinessSegmentManager fBusinessSegmentManager;
	private ITriageMapDataSourceListener fBusinessProcessesListener = null;
	private final CloseableTracker fCloseableTracker;
	private InvestigatorTreeInitializedListener fPostInitListener;

	/**
	 * If the service or agent lookup throws, the error is only logged at verbose level, no root is
	 * set, and no listener is registered, so tearDown then skips the removal.
	 */
	public BusinessProcessesTreeModel(BusinessUserInterface businessUI, AppInvestigatorTree tree) {
		super("By Business Service", 
				new ThornhillObjectComparator(businessUI.getCollator(),businessUI.getStringLocalizer()));
		fBusinessUI = businessUI;
		fTree = tree;
		// The init listener is set after this object is constructed, via setPostInitListener.
		fPostInitListener = null;
		fApplicationManager = businessUI.getApplicationManager();
		fTriageMapDataSourceManager = businessUI.getThornhillUserInterface().getAllManagersHandle().getTriageMapDataSourceManager();
		fMainPO = fApplicationManager.getPostOffice();
		fCloseableTracker = new CloseableTracker(fBusinessUI.getModuleFeedback());
		fBusinessToTreeModelMap = new HashMap<String, BusinessProcessTreeModel>();
		try {
			fBusinessSegmentManager = 
				MessageServiceFactory2.getServiceSafe(fMainPO, IBusinessSegmentManager.class);
			
			ESEAgentIntrinsics agentIntrinsics = fBusinessSegmentManager.getOwningAgentIntrinsics();
			fBusinessAgent = businessUI.getThornhillUserInterface().getConsole().getAllManagersHandle().getAgentManager().findBusinessApplicationAgent(agentIntrinsics);
			ThornhillBusinessProcesses rootItem = new ThornhillBusinessProcesses(fBusinessAgent);
			setRoot(new BusinessProcessesTreeNode(rootItem));
		} catch (Exception e) {
			businessUI.getModuleFeedback().verbose(e);
		}
	}

	/**
	 * Detaches the data source listener first so no new add or remove tasks are queued, then tears
	 * down each per-process model, empties the map and tears down the tracker.
	 */
	public synchronized void tearDown() {
		if(fBusinessProcessesListener!=null) {
			fTriageMapDataSourceManager.removeBusinessProcessesListener(fBusinessProcessesListener);
		}
		Set<String> businesses = fBusinessToTreeModelMap.keySet();
		for(String business: businesses) {
			fBusinessToTreeModelMap.get(business).tearDown();
		}
		fBusinessToTreeModelMap.clear();
		fCloseableTracker.teardown();
	}
	
	//
	// Tree Path Support Methods
	//
	
	/** Given business process, fetch the treenode associated with it.
	 *  Since there is no path from business process to TreePath,
	 *  go after the BusinessProcessTreeModel itself. 
	 *  @param businessProcess
	 *  @return TreeNode if present, null if the model is not there.
	 */
	public TreeNode getTreePathForBusinessProcess(ThornhillBusinessProcess businessProcess) {
		TreeNode node = null;
		BusinessProcessTreeModel model = fBusinessToTreeModelMap.get(businessProcess.getName());
		if(model!=null) {
			node = model.getBusinessProcessRootNode();		
		} 
		return node;
	}
	/** Fetches the tree node for the given metric path from its business process model.
	 *  @param metricPath
	 *  @return TreeNode, or null if the model is not there.
	 */
	public TreeNode getTreePathFromMetricPath(ThornhillBusinessMetricPath metricPath) {
		TreeNode node = null;
		BusinessProcessTreeModel model = fBusinessToTreeModelMap.get(metricPath.getBusinessProcessName());
		if(model!=null) {
			node = model.fetchMetricPath(metricPath);
		} 
		return node;
	}
	/**
	 * Like the metric path lookup: resolves the metric's process model by name and returns null
	 * when that model is absent.
	 */
	public TreeNode getTreePathFromMetric(ThornhillBusinessMetric metric) {
		TreeNode node = null;
		BusinessProcessTreeModel model = fBusinessToTreeModelMap.get(metric.getBusinessProcessName());
		if(model!=null) {
			node = model.fetchMetric(metric);
		} 
		return node;
	}

	// Per-Business Methods
	
	
	public void setPostInitListener(InvestigatorTreeInitializedListener listener) {
		fPostInitListener = listener;
	}

    public void addTreeModelSync(TreeModel model) {
        super.addTreeModelSync(model);
    }

	/**
	 * A name that is already mapped is skipped, so repeated add notifications never create a
	 * second sub-model.
	 */
	private void noticeBusinessAddedSync(ThornhillBusinessProcess businessProcess) {
		synchronized(fBusinessToTreeModelMap) {
			BusinessProcessTreeModel businessProcessTreeModel = fBusinessToTreeModelMap.get(businessProcess.getName());
			if(businessProcessTreeModel!=null) {
				// if found then duplicate.
				return;
			}
			businessProcessTreeModel = 
				new BusinessProcessTreeModel(fBusinessUI.getThornhillUserInterface().getAgentUI(),
						fBusinessAgent, businessProcess, fTree);
			fBusinessToTreeModelMap.put(businessProcess.getName(), businessProcessTreeModel);
			addTreeModelSync(businessProcessTreeModel);
			
		}
	}   
	
	private void noticeBusinessesAddedAsync(final Collection<ThornhillBusinessProcess> businessProcesses) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(ThornhillBusinessProcess businessProcess : businessProcesses) {
					noticeBusinessAddedSync(businessProcess);
				}
				// The listener runs after the whole batch is added, so preselection can find the
				// new nodes; clearing it makes the call happen once.
				if (null != fPostInitListener)
				{
					fPostInitListener.handlePreSelection();
					fPostInitListener = null;
				}
			}
		});
	}
	
	/**
	 * Unknown names are ignored. A known model is unmapped, detached from the merged tree and only
	 * then torn down.
	 */
	private void noticeBusinessRemovedSync(ThornhillBusinessProcess businessProcess) {
		String applicationName = businessProcess.getName();
		BusinessProcessTreeModel businessTreeModel = fBusinessToTreeModelMap.get(applicationName);
		if (businessTreeModel!=null) {
			fBusinessToTreeModelMap.remove(applicationName);
			removeTreeModelSync(businessTreeModel);
			businessTreeModel.tearDown();
		}
	}
	
	private void noticeBusinessesRemovedAsync(final Collection<ThornhillBusinessProcess> businessProcesses) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(ThornhillBusinessProcess businessProcess : businessProcesses) {
					noticeBusinessRemovedSync(businessProcess);
				}
			} 
		});
	}
	
	//
	// BusinessProcessesTreeNode
	//
	
	private class BusinessProcessesTreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 7433122730284228182L;

    	
    	/**
    	 * Constructing this root has a side effect: it stores and registers the listener that
    	 * drives every later add and remove.
    	 */
    	public BusinessProcessesTreeNode(ThornhillBusinessProcesses busProcs) {
    		super(busProcs);                        
			fBusinessProcessesListener = new BusinessProcessesListener();  
			fTriageMapDataSourceManager.addBusinessProcessesListener(fBusinessProcessesListener);
    	}		
    	
	    private class BusinessProcessesListener implements ITriageMapDataSourceListener {
            public void noticeDataSourcesAdded(Collection businessProcesses) {
				noticeBusinessesAddedAsync(businessProcesses);
            }
            
            /**
             * Change notifications are ignored; only additions and removals affect the tree.
             */
            public void noticeDataSourcesChanged(Collection businessProcesses) {
            }
            
            public void noticeDataSourcesRemoved(Collection businessProcesses) {
				noticeBusinessesRemovedAsync(businessProcesses);
            }
	    }
	}
}
