/*
 * Builds the "By Frontend" Swing tree, with one child ApplicationTreeModel per application name
 * merged under a root node. The console constructor links the model to the console UI, while the
 * thin UI constructor uses the console directly and adds an app-map notifier. The root node
 * registers a listener with the triage map data source manager. Added and removed events are moved
 * to the Swing event thread with invokeLater, and change events go straight to the notifier. The
 * child model map, keyed by application name, is shared by those callbacks and by the lookup
 * methods, and tearDown unregisters the listener and releases the child models and the executor.
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.application.common.frontend.IFrontendApplicationManager;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetric;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplications;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.AppMapTreeDataNotifier;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.IAppMapTreeDataListener;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.IAppMapTreeDataNotifier;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.ITriageMapDataSourceListener;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.TriageMapDataSourceManager;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorTreeInitializedListener;
import com.dorratra.introscope.console.thornhill.ui.investigator.appmap.AppInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.util.CancelableExecutor;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The superclass merges the root nodes of the child models into this tree and orders them with the
 * comparator passed to it.
 */
public class ApplicationsTreeModel extends CoalescedTreeModel {
	private static final long serialVersionUID = 1L;

	private ApplicationUserInterface fApplicationUI;
    private ApplicationManager fApplicationManager;

    private PostOffice fMainPO;
    /**
     * Handed to the superclass; tearDown calls its teardown before closing the executor.
     */
    private final CloseableTracker fCloseableTracker;
    private CancelableExecutor fExecutor;

    private ThornhillAgent fBusinessAgent;
    private AgentMetricPrefix fAgentMetricPrefix;
    /**
     * One child model per application name. The first application added under a name keeps its
     * entry, and later ones with the same name are ignored.
     */
    private Map<String,ApplicationTreeModel> fApplicationToTreeModelMap;
    private IFrontendApplicationManager fFrontendApplicationManager;
    /**
     * Set by the root node's constructor, so it is non-null once setRoot has run; tearDown uses it
     * to unregister.
     */
    private ITriageMapDataSourceListener fApplicationsListener = null;
    /**
     * Read when an application is added. The shown code never assigns it, so the alert status step
     * runs only if some other code sets it.
     */
    private Map<MetricPrefix, Integer> fAlertState;
	private TriageMapDataSourceManager fTriageMapDataSourceManager;
	private InvestigatorTreeInitializedListener fPostInitListener;
    private ThornhillConsole fConsole;
    /**
     * Chooses which ApplicationTreeModel constructor is used for each added application, and
     * whether the app-map listener is attached to it.
     */
    private boolean fThinUI;

    private IModuleFeedbackChannel fLog;
    /**
     * Created only by the thin UI constructor. In the console UI case it stays null, so every
     * notifier call is skipped.
     */
    private IAppMapTreeDataNotifier fAppMapTreeDataNotifier;
    private IAppMapTreeDataListener fAppMapTreeDataListener;



    /**
     * Mid-tier constructor
     *
     * @param applicationUI the user interface
     * @param tree the tree that this model lives in
     */
    public ApplicationsTreeModel(ApplicationUserInterface applicationUI, AppInvestigatorTree tree) {
        // The root is labelled "By Frontend", and its children are ordered with the UI's collator
        // and string localizer.
        super("By Frontend", new ThornhillObjectComparator(applicationUI.getCollator(), applicationUI.getStringLocalizer()));

        fApplicationUI = applicationUI;
        fApplicationManager = applicationUI.getApplicationManager();
        // Must be assigned before setRoot, because the ApplicationsTreeNode constructor registers
        // its listener with this manager.
        fTriageMapDataSourceManager = applicationUI.getThornhillUserInterface()
                .getAllManagersHandle()
                .getTriageMapDataSourceManager();

        fMainPO = fApplicationManager.getPostOffice();
        fCloseableTracker = new CloseableTracker(fApplicationUI.getModuleFeedback());
        fExecutor = new CancelableExecutor(fApplicationUI.getConsole().getExecutor());
        fApplicationToTreeModelMap = new HashMap<String,ApplicationTreeModel>();
        fPostInitListener = null;

        fConsole = fApplicationUI.getConsole();
        fLog = fApplicationUI.getModuleFeedback();
        fThinUI = false;

        // If the service lookup or agent search fails, the error is logged at verbose level and
        // fBusinessAgent stays null. The root is still built, just with a null agent.
        try {
            fFrontendApplicationManager = MessageServiceFactory2.getService(fMainPO, IFrontendApplicationManager.class);
            ESEAgentIntrinsics agentIntrinsics = fFrontendApplicationManager.getOwningAgentIntrinsics();
            fBusinessAgent = fApplicationManager.getAgentManager().findBusinessApplicationAgent(agentIntrinsics);
        } catch (Exception e) {
            applicationUI.getModuleFeedback().verbose(e);
        }

        // The same "By Frontend" text is parsed as the agent metric prefix. If parsing fails,
        // fAgentMetricPrefix stays null and the root is still created.
        try {
            String metricPrefix = "By Frontend";
            fAgentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix(metricPrefix);
        } catch (BadlyFormedNameException e) {
            applicationUI.getModuleFeedback().verbose(e);
        }

        ThornhillApplications applications = new ThornhillApplications(fBusinessAgent, fAgentMetricPrefix);
        // Creating the root node also subscribes to data source events, so application callbacks
        // can start as soon as this line runs.
        setRoot(new ApplicationsTreeNode(applications));
    }


    /**
     * Thin UI constructor
     *
     * @param console the console
     * @param isThinUI the thin ui indicator
     */
    public ApplicationsTreeModel(ThornhillConsole console, boolean isThinUI) {
        // Same steps as the console constructor, but the managers, feedback channel and executor
        // come from the console, and no application UI is kept.
        super("By Frontend", new ThornhillObjectComparator(console.getCollator(), console.getStringLocalizer()));

        fApplicationUI = null;
        fApplicationManager = console.getAllManagersHandle().getApplicationManager();
        fTriageMapDataSourceManager = console.getAllManagersHandle().getTriageMapDataSourceManager();

        fMainPO = fApplicationManager.getPostOffice();
        fCloseableTracker = new CloseableTracker(console.getModuleFeedback());
        fExecutor = new CancelableExecutor(console.getExecutor());
        fApplicationToTreeModelMap = new HashMap<String,ApplicationTreeModel>();
        fPostInitListener = null;

        fConsole = console;
        fLog = console.getModuleFeedback();
        fThinUI = isThinUI;

        // Only this constructor creates the notifier, so addAppMapTreeListener works only on
        // models built here.
        fAppMapTreeDataNotifier = new AppMapTreeDataNotifier();

        try {
            fFrontendApplicationManager = MessageServiceFactory2.getService(fMainPO, IFrontendApplicationManager.class);
            ESEAgentIntrinsics agentIntrinsics = fFrontendApplicationManager.getOwningAgentIntrinsics();
            fBusinessAgent = fApplicationManager.getAgentManager().findBusinessApplicationAgent(agentIntrinsics);
        } catch (Exception e) {
            fLog.verbose(e);
        }

        try {
            String metricPrefix = "By Frontend";
            fAgentMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix(metricPrefix);
        } catch (BadlyFormedNameException e) {
            fLog.verbose(e);
        }

        ThornhillApplications applications = new ThornhillApplications(fBusinessAgent, fAgentMetricPrefix);
        setRoot(new ApplicationsTreeNode(applications));
    }


    /**
     * Steps run in order: unsubscribe so no new events arrive, tear down and drop every child
     * model, then release the tracked resources and the executor, cancelling any queued runnables.
     */
    public synchronized void tearDown() {
        if (fApplicationsListener!=null) {
        	fTriageMapDataSourceManager.removeApplicationsListener(fApplicationsListener);
        }

        Set<String> applications = fApplicationToTreeModelMap.keySet();
        for (String application : applications) {
            fApplicationToTreeModelMap.get(application).tearDown();
        }
        fApplicationToTreeModelMap.clear();

        fCloseableTracker.teardown();
        fExecutor.close();
        fExecutor.cancelPendingRunnables();
    }


    public Map<String,ApplicationTreeModel> getApplicationToTreeModelMap() {
        return fApplicationToTreeModelMap;
    }


    /**
     * The result keeps the order of the input collection. An application with no child model adds
     * a null entry rather than being skipped.
     */
    public DefaultMutableTreeNode[] getTreePathForApplications(Collection<ThornhillApplication> applications) {
    	List<DefaultMutableTreeNode> treeNodes = new ArrayList<DefaultMutableTreeNode>();

    	for (ThornhillApplication application : applications) {
    		treeNodes.add((DefaultMutableTreeNode) getTreePathForApplication(application));
    	}

    	return treeNodes.toArray(new DefaultMutableTreeNode[0]);
    }


    /**
     * Returns the root node of the application's child model, or null when no model exists for
     * that application name.
     */
    public TreeNode getTreePathForApplication(ThornhillApplication application) {
        TreeNode node = null;
        ApplicationTreeModel model = fApplicationToTreeModelMap.get(application.getApplicationName());
        if (model != null) {
            node = model.getApplicationRootNode();
        } else {
            model = fApplicationToTreeModelMap.get(application.getApplicationName());
            if (model != null) {
                node = model.getApplicationRootNode();
            }
        }

        return node;
    }

    /**
     * The lookup uses the metric path's application name; the child model then resolves the path
     * to its node, which may be null.
     */
    public TreeNode getTreePathFromMetricPath(ThornhillApplicationMetricPath metricPath) {
        TreeNode node = null;
        ApplicationTreeModel model = fApplicationToTreeModelMap.get(metricPath.getApplicationName());
        if (model != null) {
            node = model.fetchMetricPath(metricPath);
        } else {
            model = fApplicationToTreeModelMap.get(metricPath.getApplicationName());
            if (model != null) {
                node = model.fetchMetricPath(metricPath);
            }
        }

        return node;
    }

    /**
     * Same as the metric path lookup, but for a single metric leaf, delegating to the child
     * model's fetchMetric.
     */
    public TreeNode getTreePathFromMetric(ThornhillApplicationMetric metric) {
        TreeNode node = null;
        ApplicationTreeModel model = fApplicationToTreeModelMap.get(metric.getApplicationName());
        if (model != null) {
            node = model.fetchMetric(metric);
        }

        return node;
    }


	/**
	 * The listener fires once, after the first batch of added applications has been handled, and
	 * is then cleared.
	 */
	public void setPostInitListener(InvestigatorTreeInitializedListener listener) {
		fPostInitListener = listener;
	}


    /**
     * It must be called from event dispatch thread.
     *
     * @param application the applications
     */
    private void noticeApplicationAddedSync(ThornhillApplication application) {
        // Locks the map so that a duplicate check and the insert that follows it happen as one
        // step.
        synchronized (fApplicationToTreeModelMap) {
            // Returns early when the name already has a model, so a repeated add event does not
            // create a second subtree.
            if (fApplicationToTreeModelMap.get(application.getApplicationName()) != null) {
                return;
            }
            
            // set the appl alert status g/y/r based on status of any associated alerts
            // that are set to raise an alert for this application metric
            if (fAlertState != null) {
            	// The map is keyed by metric prefix, not by application name; an application with
            	// no entry keeps its current status.
            	Integer alertStatus = fAlertState.get(application.getMetricPrefix());
            	if (alertStatus != null) {
            		application.noticeAlertStatusChanged(alertStatus.intValue());
            	}
            }

            ApplicationTreeModel applicationTreeModel = null;
            // In the thin UI case the child model is built from the console and gets the app-map
            // listener, if one was set. Otherwise it is built from the application UI.
            if (fThinUI)
            {
                applicationTreeModel = new ApplicationTreeModel(fConsole, application, fThinUI);
                if (fAppMapTreeDataListener != null)
                    applicationTreeModel.addAppMapDataTreeListener(fAppMapTreeDataListener);
            } else
            {
                applicationTreeModel = new ApplicationTreeModel(fApplicationUI, application);
            }

            // The map entry is stored before the subtree is merged into this tree, so lookups by
            // name work as soon as the nodes appear.
            fApplicationToTreeModelMap.put(application.getApplicationName(),applicationTreeModel);
            addTreeModelSync(applicationTreeModel);
        }
    }


    private void noticeApplicationsAddedAsync(final Collection<ThornhillApplication> applications) {
        // The event may come from any thread. invokeLater defers the tree changes to the event
        // thread, where noticeApplicationAddedSync must run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ThornhillApplication application : applications) {
                    noticeApplicationAddedSync(application);
                }

                // once the initial set of apps is delivered we are prepared to
                // show the user initial selected situation
                if (fPostInitListener !=null) {
                        fPostInitListener.handlePreSelection();
                        // Clearing the listener makes pre-selection happen only for the first
                        // batch of added applications, not for later ones.
                        fPostInitListener = null;
                }

                // The nodes are looked up after they are added, so each application added in this
                // batch maps to its new root node.
                if (fAppMapTreeDataNotifier != null)
                    fAppMapTreeDataNotifier.notifyForAddedNodes(getTreePathForApplications(applications));
            }
        });
    }


    /**
     * It must be called from event dispatch thread.
     *
     * @param application a given application to be removed
     */
    private void noticeApplicationRemovedSync(ThornhillApplication application) {
        String applicationName = application.getApplicationName();

        // An application with no model under its name is ignored, so removing an application twice
        // does no harm.
        ApplicationTreeModel applicationTreeModel = fApplicationToTreeModelMap.get(applicationName);
        if (applicationTreeModel!=null) {
            // The entry is removed from the map and the subtree from this tree before the child
            // model is torn down.
            fApplicationToTreeModelMap.remove(applicationName);
            removeTreeModelSync(applicationTreeModel);
            applicationTreeModel.tearDown();
        }
    }


    private void noticeApplicationsRemovedAsync(final Collection<ThornhillApplication> applications) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The nodes are collected before removal because each lookup returns null once an
                // application's map entry is gone.
                DefaultMutableTreeNode[] removedNodes = getTreePathForApplications(applications);

                for (ThornhillApplication application : applications) {
                    noticeApplicationRemovedSync(application);
                }

                if (fAppMapTreeDataNotifier != null)
                    fAppMapTreeDataNotifier.notifyForRemovedNodes(removedNodes);
            }
        });
    }


    private void noticeApplicationsChangedAsync(Collection<ThornhillApplication> applications) {
        // Unlike adds and removals, change events are not passed through invokeLater; the notifier
        // is called on the thread that reported the change.
        if (fAppMapTreeDataNotifier != null)
            fAppMapTreeDataNotifier.notifyForChangedNodes(getTreePathForApplications(applications));
    }


	/**
	 * Root node holding the ThornhillApplications object. Creating it subscribes the outer model
	 * to application add, change and remove events.
	 */
	public class ApplicationsTreeNode extends DefaultMutableTreeNode {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Forwards each data source callback to the matching outer method. The raw collections are
		 * treated as collections of ThornhillApplication.
		 */
		private class ApplicationsListener implements ITriageMapDataSourceListener {
			public void noticeDataSourcesAdded(Collection applications) {
				ApplicationsTreeModel.this.noticeApplicationsAddedAsync(applications);
			}
			public void noticeDataSourcesChanged(Collection applications) {
				ApplicationsTreeModel.this.noticeApplicationsChangedAsync(applications);
			}
			public void noticeDataSourcesRemoved(Collection applications) {
				ApplicationsTreeModel.this.noticeApplicationsRemovedAsync(applications);
			}
		}
		
        public ApplicationsTreeNode(ThornhillApplications applications) {
            super(applications);
            
            // Stores the listener in the outer model so tearDown can unregister it.
            fApplicationsListener = new ApplicationsListener();
            fTriageMapDataSourceManager.addApplicationsListener(fApplicationsListener);
        }
    }

    /**
     * Stores the listener so that child models created later get it, and also registers it with
     * the notifier. Both happen only if the argument is non-null.
     */
    public void addAppMapTreeListener(IAppMapTreeDataListener listener)
    {
        if (listener==null)
        {
            throw new IllegalArgumentException("IAppMapTreeDataListener instance was null.");
        }
        // Only the most recent listener is kept for new child models, while the notifier keeps
        // every listener added to it.
        fAppMapTreeDataListener = listener;
        fAppMapTreeDataNotifier.addListener(listener);
    }

}
