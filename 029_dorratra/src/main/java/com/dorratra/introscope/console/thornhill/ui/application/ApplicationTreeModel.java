package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetric;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.AppMapTreeDataNotifier;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.IAppMapTreeDataListener;
import com.dorratra.introscope.console.thornhill.manager.triagemapdatasource.IAppMapTreeDataNotifier;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricTreeItemSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metrictree.BooleanOrMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.swing.SynchronizedTreeModel;
import com.dorratra.util.CancelableExecutor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Model for the Investigator Tree
 */

public class ApplicationTreeModel extends SynchronizedTreeModel {
	private static final long serialVersionUID = 1L;
	
	// References to Thornhill
	private final TypeViewerHelper fTypeViewerHelper;
	private ApplicationNode fApplicationNode;
	private ApplicationUserInterface fApplicationUI;
	private ThornhillApplication fApplication;
	private ThornhillAgent fAgent;
	private ApplicationManager fApplicationManager;
	private SessionToken fSessionToken;
	private PostOffice fMainPO;
	private final ThornhillApplicationComparator fApplicationComparator;
	private final ThornhillObjectComparator fComparator;
	private IMetricTreeManager fMetricTreeManager;
	
	// Collection objects to keep track of the metric paths and metrics
	private final HashMap<AgentMetricPrefix,ThornhillMetricPath> fMetricPrefixToPathMap;
	/**
	 * Holds both path nodes, keyed by their AgentMetricPrefix, and metric nodes, keyed by the
	 * metric's getAgentMetric(). A single lock therefore guards every node lookup.
	 */
	private final Map<IIsengardReadResolve,DefaultMutableTreeNode> fMetricPathToNodeMap;
	private final Map<Metric, ThornhillApplicationMetric> fMetricsToThornhillMetrics;
	
	private MetricPathsNotification fMetricPathsNotification; 
	/**
	 * Volatile so that a thread calling startListening sees the flag set by another thread.
	 */
	private volatile boolean fIsListening;
	/**
	 * Null until setApplicationState is called. It is read only when a path object or node is
	 * created, so later changes do not touch existing paths.
	 */
	private Map<MetricPrefix,Integer> fAlertState;
	private TriageMapAlertManager fTriageMapAlertManager;
	/**
	 * This initializer runs right after super() and before the constructor body, so the map
	 * already exists when the ApplicationNode subscribes its first alert.
	 */
	private HashMap<AgentMetricPrefix,ATriageMapAlertStateListener> fActiveAlertListeners = new HashMap<AgentMetricPrefix,ATriageMapAlertStateListener>();
	
	private IModuleFeedbackChannel fLog;
	
	private boolean fThinUI;
	private final CancelableExecutor fExecutor;
	
	// Data Listeners
	private IAppMapTreeDataNotifier fAppMapTreeDataNotifier;

    /**
     * Constructor
     */
    public ApplicationTreeModel(ApplicationUserInterface applicationUI, ThornhillApplication application) {
        // ApplicationNode cannot be passed to super() because it is an inner class whose
        // constructor calls subscribeAlertFor on this model. A placeholder root is installed first
        // and replaced below.
        super(new DefaultMutableTreeNode(application), true);
        // Must be assigned before the ApplicationNode is built, because that node's constructor
        // subscribes to alerts through this manager.
        fTriageMapAlertManager = applicationUI.getThornhillUserInterface().getAllManagersHandle().getAppMapAlertManager();
        fApplicationUI = applicationUI;
        fLog = fApplicationUI.getModuleFeedback();
        
        // Replace the initial root with the application node
        fApplicationNode = new ApplicationNode(application);
        setRoot(fApplicationNode);
 
        // Set up our type viewer helper to help us with the detail view
        fTypeViewerHelper = new TypeViewerHelper(applicationUI.getThornhillUserInterface(), "AppMapInvestigatorTree"); //$NON-NLS-1$
        
        fApplication = application;
        fApplicationManager = applicationUI.getApplicationManager();
        fSessionToken = fApplicationManager.getSessionToken();
        fMainPO = fApplicationManager.getPostOffice();
        fApplicationComparator = new ThornhillApplicationComparator();
        fComparator = new ThornhillObjectComparator(applicationUI.getCollator(), applicationUI.getStringLocalizer());
        fAgent = fApplication.getOwningThornhillAgent();
        try {
        	fMetricTreeManager = MessageServiceFactory2.getService(fMainPO, IMetricTreeManager.class);
        }catch(Exception e) {
        	fLog.verbose(e);
        }
        fMetricPrefixToPathMap = new HashMap<AgentMetricPrefix,ThornhillMetricPath>();
        fMetricPathToNodeMap = new HashMap<IIsengardReadResolve, DefaultMutableTreeNode>();
        fMetricsToThornhillMetrics = new HashMap<Metric, ThornhillApplicationMetric>();
        fMetricPathsNotification = new MetricPathsNotification();
    	
        // pre-populating the map to have the ApplicationNode directly under the application
        fMetricPrefixToPathMap.put(application.getAgentMetricPrefix(), application);
        // Registers the application so that paths whose parent is the application find the
        // ApplicationNode in the cache.
        fMetricPathToNodeMap.put(application.getMetricPath().getAgentMetricPrefix(), fApplicationNode);

        // per default we are not using the thin ui. This can be set explicitly by using the other constructor
        fThinUI =  false;
        
    	// Create the executor used for queries in the thin UI
    	fExecutor = new CancelableExecutor(applicationUI.getThornhillUserInterface().getAllManagersHandle().getEventPumpManager().getConsole().getExecutor());
    }
    
    /**
     * This class represents the thin swing set up.
     * It can be used outside of Thornhill in a stand alone swing application
     * @param isThinUI
     */
    public ApplicationTreeModel(ThornhillConsole console, ThornhillApplication application, boolean isThinUI) {
        super(new DefaultMutableTreeNode(application), true);
        fTriageMapAlertManager = console.getAllManagersHandle().getAppMapAlertManager();
        fLog = console.getModuleFeedback();
        
        // Replace the initial root with the application node
        fApplicationNode = new ApplicationNode(application);
        setRoot(fApplicationNode);
 
        // Set up our type viewer helper to help us with the detail view
        // attention: we set both TypeHelper and UI to null here, since they are not used
        fTypeViewerHelper = null;
        
        fApplicationUI = null;
        fApplication = application;
        fApplicationManager = console.getAllManagersHandle().getApplicationManager();
        fSessionToken = fApplicationManager.getSessionToken();
        fMainPO = fApplicationManager.getPostOffice();
        fApplicationComparator = new ThornhillApplicationComparator();
        fComparator = new ThornhillObjectComparator(console.getCollator(), console.getStringLocalizer());
        fAgent = fApplication.getOwningThornhillAgent();
        try {
        	fMetricTreeManager = MessageServiceFactory2.getService(fMainPO, IMetricTreeManager.class);
        }catch(Exception e) {
        	fLog.verbose(e);
        }
        fMetricPrefixToPathMap = new HashMap<AgentMetricPrefix,ThornhillMetricPath>();
        fMetricPathToNodeMap = new HashMap<IIsengardReadResolve, DefaultMutableTreeNode>();
        fMetricsToThornhillMetrics = new HashMap<Metric, ThornhillApplicationMetric>();
        fMetricPathsNotification = new MetricPathsNotification();
    	
        // pre-populating the map to have the ApplicationNode directly under the application
        fMetricPrefixToPathMap.put(application.getAgentMetricPrefix(), application);
        fMetricPathToNodeMap.put(application.getMetricPath().getAgentMetricPrefix(), fApplicationNode);

        // use the thin ui setting passed in by the caller
        fThinUI =  isThinUI;
        
    	// Create the executor used for queries in the thin UI
    	fExecutor = new CancelableExecutor(console.getExecutor());
    	
    	// create the data notifier in order to propagate the added, removed and changed elements 
        fAppMapTreeDataNotifier = new AppMapTreeDataNotifier();
    }
    
    /**
     * Returns the top level application
     * @return
     */
    public ThornhillApplication getApplication() {
        return fApplication;
    }
    
    public void tearDown() {
        if (fTypeViewerHelper != null) {
            fTypeViewerHelper.teardown();
        }
        // Only the lookup caches are cleared; the nodes stay attached to the model.
        fMetricPrefixToPathMap.clear();
        fMetricPathToNodeMap.clear();
        fMetricsToThornhillMetrics.clear();
    }
    
    /**
     * Returns the ApplicationNode
     * @return
     */
    public TreeNode getApplicationRootNode() {
        return fApplicationNode;
    }
    
    /**
     * Sets the alert states applied to newly created metric paths
     */
    public void setApplicationState(Map<MetricPrefix,Integer> applicationState) {
    	fAlertState = applicationState;
    }
    
    /**
     * returns the corresponding treeNodes for a given list of metricPaths 
     * @param metricPaths a list of MetricPaths, must not be null
     * @return the Nodes belonging to the given MetricPaths
     */
    public DefaultMutableTreeNode[] fetchMetricPaths(ThornhillMetricPath[] metricPaths) {
    	List<DefaultMutableTreeNode> treeNodes = new ArrayList<DefaultMutableTreeNode>();
    	TreeNode treeNode;
    	for(ThornhillMetricPath metricPath : metricPaths) {
    		if(metricPath instanceof ThornhillApplicationMetricPath) {
    	    	// Can be null when the path is not cached yet; that null goes into the result
    	    	// array.
    	    	treeNode = this.fetchMetricPath((ThornhillApplicationMetricPath) metricPath);
    	    	treeNodes.add((DefaultMutableTreeNode)treeNode);    			
    		}
    	}
    	// The array can contain nulls, and it is shorter than the input when entries that are not
    	// ThornhillApplicationMetricPath were skipped.
    	return treeNodes.toArray(new DefaultMutableTreeNode[0]);
    }
    
    /**
     * returns the corresponding treeNode for the given metricPath
     * @param metricPath the query path, must not be null
     * @return the node belonging to the given metricPath. will be null if the path didn't match to any node
     */
    public TreeNode fetchMetricPath(ThornhillApplicationMetricPath metricPath) {
    	TreeNode node = null;
    	// check if this call belongs to the agent and application of this tree
    	if (metricPath.getOwningThornhillAgent().equals(fAgent) && this.fApplication.getApplicationName().equals(metricPath.getApplicationName())) {
    		
    		// check the cache
    		synchronized(fMetricPathToNodeMap) {
    			node = fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
    		}
			// If we didn't find the node for the metricPath within our cache, execute a query
    		if(node == null) {
	    		List<IMetricTreeItemSpecifier> treeItemSpecifiers = fetchMetricPrefix(metricPath.getMetricPrefix());
				IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(treeItemSpecifiers.<IMetricTreeItemSpecifier>toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()]));
				executeMetricTreeQuery(treeItemsSpecifier,fMetricPathsNotification);
    		}
    	}
    	return node;
    }

    /**
     * returns the corresponding treeNodes for a given list of metrics 
     * @param metrics, a list of ThornhillApplicationMetrics, must not be null
     * @return the Nodes belonging to the given Metrics
     */
    public DefaultMutableTreeNode[] fetchMetrics(ThornhillApplicationMetric[] metrics) {
    	List<DefaultMutableTreeNode> treeNodes = new ArrayList<DefaultMutableTreeNode>();
    	TreeNode treeNode = null;
    	for(ThornhillApplicationMetric metric : metrics) {
    		treeNode = this.fetchMetric(metric);
        	// Null entries are kept for metrics that have no node yet or belong elsewhere, so the
        	// result lines up with the input.
        	treeNodes.add((DefaultMutableTreeNode)treeNode);
    	}
    	return treeNodes.toArray(new DefaultMutableTreeNode[0]);
    }
    
    /**
     * Returns the node corresponding to the ThornhillApplication metric provided.
     * If the node isn't known yet, null is returned and a query for the metric's
     * path is started; the node gets created once the query results arrive.
     * @param metric
     * @return
     */
    public TreeNode fetchMetric(ThornhillApplicationMetric metric) {
        TreeNode node = null;
        
        // Metrics of another agent or application are ignored, and null is returned.
        if (metric.getOwningThornhillAgent().equals(fAgent) && this.fApplication.getApplicationName().equals(metric.getApplicationName())) {
        	// check the cache
    		synchronized(fMetricPathToNodeMap) {
    			node = fMetricPathToNodeMap.get(metric.getAgentMetric());
    		}
			// If we didn't find the node for the metricPath within our cache, execute a query
    		if(node == null) {
	    		List<IMetricTreeItemSpecifier> treeItemSpecifiers = fetchMetricPrefix(metric.getMetric().getMetricPrefix());
				IMetricTreeItemSpecifier treeItemsSpecifier = new BooleanOrMetricTreeItemSpecifier(treeItemSpecifiers.toArray(new IMetricTreeItemSpecifier[treeItemSpecifiers.size()]));
				executeMetricTreeQuery(treeItemsSpecifier, fMetricPathsNotification);
    		}
        }

        return node;
    }

    /**
     * Creates a list of MatchExactMetricPrefixChildrenSpecifier starting from the MetricPrefix currently visible in the investigator tree
     * and going back upwards to the application level to build up the entire path
     * If one of the nodes up in the tree are created/ or have been queried already, this function will return, since its parent
     * would get informed by MetricPathsNotification then.
     */
    private List<IMetricTreeItemSpecifier> fetchMetricPrefix(MetricPrefix prefix) {
    	// startListening runs while this lock is held and may wait up to 2000 ms for the first
    	// top-level results. On the first fetch, every other user of fMetricPathToNodeMap can be
    	// held that long.
    	synchronized(fMetricPathToNodeMap) {
    		startListening();
    		List<IMetricTreeItemSpecifier> treeItemSpecifiers = new ArrayList<IMetricTreeItemSpecifier>();
	    	AgentName agentName = prefix.getAgentName();
			AgentMetricPrefix parentPrefix = prefix.getAgentMetricPrefix();
			// Walks from the full prefix toward its first segment and adds one exact-children
			// specifier per level. It stops after adding the first level whose node is already in
			// the tree. For a three-segment prefix with nothing cached this yields three
			// specifiers; if the two-segment parent already has a node, it yields two.
			for (int i = parentPrefix.getSegmentCount() - 1; i >= 0; i--) {
				AgentMetricPrefix path = parentPrefix.getPrefixPathIncludingSegmentN(i);
				MetricPrefix fullPath = MetricPrefix.getMetricPrefix(agentName, path);
				IMetricTreeItemSpecifier treeItemSpecifier = new MatchExactMetricPrefixChildrenSpecifier(fullPath, true);
				treeItemSpecifiers.add(treeItemSpecifier);
				TreeNode pathNode = this.fMetricPathToNodeMap.get(path);
				if(pathNode != null) {
					break;
				}
			}
			return treeItemSpecifiers;
		}
    }
    
    /**
     * Executes a metric tree query.  Once the query is run, the callback methods will be
     * called when new elements are found.
     *
     */
    private void executeMetricTreeQuery(final IMetricTreeItemSpecifier specifier, final IMetricTreeNotification metricCallback) {  
        
        Runnable runnableQuery = new Runnable() {
			public void run() {
                try {
					MetricPathNotification notification = new MetricPathNotification(fMainPO, metricCallback);
                    // Exceptions are only logged at verbose level; a query that throws here
                    // delivers no callbacks.
                    fMetricTreeManager.executeAsyncTreeQuery(fSessionToken, 
                    		AppMetricTreeItemSpecifierFactory.forMetricTreeItemSpecifier(specifier), 
                            -1, Long.MAX_VALUE, notification);
                } catch (Exception e) {
                    fLog.verbose(e);
                }
            }
        };
        
        // Run the query on the application's threadpool        
        executeRunnableAsync(runnableQuery);
    }

    
    /**
     * This method handles executing a runnable either within Thornhill or in a thin swing environment.
     * Depending on this state the currently used executor is determined. If TypeViewerHelper is used,
     * Thornhills executor is in use; otherwise, the CancelableExecutor is used
     * @param runnableQuery - The runnable that is to be executed
     */
    private void executeRunnableAsync( Runnable runnableQuery) {
    	try {
			// Thin mode submits to the CancelableExecutor. Otherwise fTypeViewerHelper runs the
			// query, and only the first constructor sets it.
			if (fThinUI) {
				fExecutor.execute(runnableQuery);
			} else {
				fTypeViewerHelper.executeAsync(runnableQuery);
			}
		} catch (InterruptedException e) {
		}
    	
    }
    
    /**
     * Executes a MatchExactMetricPrefixChildrenSpecifier against a metricPath
     * This call then might lead to some new nodes attached under it, once the callbacks are finished
     * @param metricPath
     */
    public void executeAsyncQueryToFetchChildren(ThornhillMetricPath metricPath) {
        // Results arrive through the shared fMetricPathsNotification and add nodes under this
        // path.
        IMetricTreeItemSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(metricPath.getMetricPrefix(), true);
        executeMetricTreeQuery(specifier, fMetricPathsNotification);
	}

    /**
     * Makes a call to the server to get the top level resources and then creates the nodes for the top level resources
     */
    private void startListening() {
    	// If this listener is not already listening, then set it up
    	if (!fIsListening) {
    		
    		// setup a latch to wait for the initialFinished call
			final Latch latch = new Latch();
			try {
				// Now query for the top-level of the application
	    		MatchExactMetricPrefixChildrenSpecifier specifier;
				specifier = new MatchExactMetricPrefixChildrenSpecifier(fApplication.getMetricPath(), true);
	    		
				// Then use this callback to process the first response
				IMetricTreeNotification notification = new MetricPathsNotification(){
					@Override
					// release the latch in order to let startListening continue immediately
					public void initialMatchesFinished() throws ConnectionException {
						latch.release();
					}
				};
				executeMetricTreeQuery(specifier, notification);
				// Waits at most 2000 ms. On timeout, execution simply continues, and the results
				// are still handled whenever they arrive.
				latch.attempt(2000);
			} catch (Exception e) {
				fLog.verbose(e);
			}
    		            
            // Set even when the query failed or timed out, so the top-level query is issued only
            // once per model.
            fIsListening = true;
        }
    }

	private DefaultMutableTreeNode getOrCreateMetricPathNode(ThornhillMetricPath metricPath) {
		DefaultMutableTreeNode metricPathNode = null;

		synchronized (fMetricPathToNodeMap) {
		    metricPathNode = fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
		    
		    // If we don't find the metric path in our collection, then create it and add it to the collection
		    if (metricPathNode == null) {
		        metricPathNode = new MetricPathNode(metricPath);
		        
		        // See if we need to set the initial alert state
		        if (fAlertState != null){
		            // Applies only after setApplicationState was called. The cast below requires
		            // every path reaching here to be a ThornhillApplicationMetricPath.
		            Integer alertStatus = fAlertState.get(metricPath.getMetricPrefix());
		            if (alertStatus != null) {
                        ((ThornhillApplicationMetricPath)metricPath).noticeAlertStatusChanged(alertStatus.intValue());
		            }
		        }

		        // Get the metric path parent so that we can find it in our collection and then insert the new node at the appropriate location
		        ThornhillMetricPath metricPathParent = metricPath.getParentMetricPath();		        
		        // When the parent has no node yet, the new node is placed directly under the
		        // application node instead.
		        DefaultMutableTreeNode metricPathParentNode = metricPathParent == null ? null : fMetricPathToNodeMap.get(metricPathParent.getAgentMetricPrefix());
		        
		        // insert the node into the appropriate parent
		        if (metricPathParentNode != null) {
		            sortedInsertNodeIntoSync(fApplicationComparator, metricPathNode, metricPathParentNode);
		        }
		        else {
		            sortedInsertNodeIntoSync(fApplicationComparator, metricPathNode, fApplicationNode);
		        }
		        
		        // The node is mapped only after insertion. The lock is held throughout, so no
		        // other holder of the lock sees a mapped node that is not yet in the tree.
		        fMetricPathToNodeMap.put(metricPath.getAgentMetricPrefix(), metricPathNode);
		    }
		}

		return metricPathNode;
	}
    
	private DefaultMutableTreeNode getMetricPathNode(ThornhillMetricPath metricPath) {
	    DefaultMutableTreeNode node;
	    
		synchronized (fMetricPathToNodeMap) {
		    node = fMetricPathToNodeMap.get(metricPath.getAgentMetricPrefix());
		}
		
		return node;
	}

	private ThornhillMetricPath getOrCreateThornhillMetricPath(ESEResourceIntrinsics intrinsics) {
		
		ThornhillMetricPath path = null;
		
		// create the prefix
		AgentMetricPrefix metricPrefix = intrinsics.getMetricPrefix().getAgentMetricPrefix();
		synchronized(fMetricPrefixToPathMap) {
	        // We are only interested in metric paths, not metrics
            path = fMetricPrefixToPathMap.get(metricPrefix);
            
            // If we don't find the metric path in our collection, then create it and add it to the collection
            if (path == null) {
                
            	ThornhillMetricPath parent = null;
                
            	// Find the parent metric path
            	if(metricPrefix.getSegmentCount() > 1){
        	    	// The parent is the prefix through the second-to-last segment: for a
        	    	// three-segment prefix, its first two segments.
        	    	AgentMetricPrefix parentPath = AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.getPrefixPathIncludingSegmentN(metricPrefix.getSegmentCount()-2));
    	    		if (parentPath != null) {
    		    		// Check the metricPrefixToPath map
    	                parent = fMetricPrefixToPathMap.get(parentPath);
    	                
    	                // If we didn't find it in the cache, try and find it in the model
    	                if (parent == null) {
    	                	try {
    							// The parent may stay null when neither the cache nor the agent
    							// knows it; the path is still created with a null parent.
    							parent = fAgent.findThornhillMetricPathFromAgentMetricPrefix(parentPath);
    						} catch (MetricPathNotFoundException e) {
    							fLog.trace(e.getLocalizedMessage());
    						}
    	                }
    	                
    	                // Create the internal
                        ThornhillMetricPathInternal item = new ThornhillMetricPathInternal(fAgent, parent, intrinsics.getMetricPrefix(), intrinsics);
    	                
                        // check the resource if its a special metricPath (namely health or backends)
    	                if(intrinsics.getResource().getLastSegment().equals("Health")){ //$NON-NLS-1$
    	                	path = new ThornhillApplicationMetricPath(item, ThornhillApplicationMetricPath.MetricPathType.HEALTH);
    	                }else if(intrinsics.getResource().getLastSegment().equals("Backends")){ //$NON-NLS-1$
    	                	path = new ThornhillApplicationMetricPath(item, ThornhillApplicationMetricPath.MetricPathType.BACKENDS);
    	                }else{      	                
    	                	// create the metricPath as a regular
    	                	path = new ThornhillApplicationMetricPath(item, ThornhillApplicationMetricPath.MetricPathType.REGULAR);
    	                }
    	                
    	                
    	                // See if we need to set the initial alert state
    			        if (fAlertState != null){
    			            Integer alertStatus = fAlertState.get(path.getMetricPrefix());
    			            if (alertStatus != null) {
    		                    ((ThornhillApplicationMetricPath)path).noticeAlertStatusChanged(alertStatus.intValue());
    			            }
    			        }
    		
    			        // Add the new metric path to the metric path collection
    			        fMetricPrefixToPathMap.put(intrinsics.getMetricPrefix().getAgentMetricPrefix(), path);
    			        // Each newly created path gets an alert subscription; subscribeAlertFor
    			        // skips prefixes that already have a listener.
    			        subscribeAlertFor(path.getAgentMetricPrefix());
    	    		} else {
    	    			Assertion.wilyFail();
    	    		}
    			}

            
			}
        }

        return path;
    }



    protected ThornhillMetricPath getThornhillMetricPath(AgentMetricPrefix metricPrefix){        
        ThornhillMetricPath path;
        
        synchronized(fMetricPrefixToPathMap) {
            path = fMetricPrefixToPathMap.get(metricPrefix);
        }
        
        return path;
    }
    
    
    protected Map<AgentMetricPrefix, ThornhillMetricPath> getThornhillMetricPathMap() {
	
    	synchronized (fMetricPrefixToPathMap) {
			// Returns the live map, not a copy. The lock ends on return, so callers that iterate
			// must synchronize on the map themselves.
			return fMetricPrefixToPathMap;
		}
	}



	private DefaultMutableTreeNode getOrCreateMetricNode(ThornhillApplicationMetric metric) {
	    DefaultMutableTreeNode metricNode = null;

	    synchronized (fMetricPathToNodeMap) {
	        metricNode = fMetricPathToNodeMap.get(metric.getAgentMetric());
	        if (metricNode == null) {
	            ThornhillMetricPath metricPath = metric.getParentMetricPath();
	            // getOrCreateMetricPathNode takes this same monitor again; Java monitors are
	            // reentrant, so the nesting does not block.
	            DefaultMutableTreeNode parentNode = getOrCreateMetricPathNode(metricPath);
	            // reuse a child of the parent that already holds this metric
	            for (int i = 0; i < parentNode.getChildCount(); i++){
	            	if (parentNode.getChildAt(i).equals(metric)){
	            		metricNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
	            	}
	            }
	            if (metricNode == null){
	            	// Metric nodes do not allow children, so they are always leaves.
	            	metricNode = new DefaultMutableTreeNode(metric, false);
	            	// Add to map
	            	fMetricPathToNodeMap.put(metric.getAgentMetric(), metricNode);
	            	sortedInsertNodeIntoSync(fComparator, metricNode, parentNode); 
	        	}
	        }
	    }
	    
	    return metricNode;
	}

	private ThornhillApplicationMetric getOrCreateThornhillMetric(MetricIntrinsics metric) {
	    
		ThornhillApplicationMetric thornhillMetric = null;

		
		// This lock is held while getThornhillMetricPath takes the fMetricPrefixToPathMap lock, so
		// the locks are taken in that order here.
		synchronized(fMetricsToThornhillMetrics) {
	    	// just some defensive programming: don't allow for illegal entries
			// in the tree
			thornhillMetric = fMetricsToThornhillMetrics.get(metric.getMetric());
		    // A metric whose prefix has no segments, or whose parent path is not registered yet,
		    // yields null and is dropped from the current batch.
		    if(thornhillMetric == null && metric.getMetric().getMetricPrefix().getAgentMetricPrefix().getSegmentCount() > 0) {	    	
		    	ThornhillMetricPath parentPath = getThornhillMetricPath(metric.getMetric().getMetricPrefix().getAgentMetricPrefix());
		    	if(parentPath != null) {
			        ThornhillMetricInternal internal = new ThornhillMetricInternal(fAgent, parentPath, metric);
			        thornhillMetric = new ThornhillApplicationMetric(internal);
			        fMetricsToThornhillMetrics.put(metric.getMetric(), thornhillMetric);
		    	}
		    }
		}
	    return thornhillMetric;    
	}
	
	private void notifyResourceAvailableSync(ThornhillMetricPath metricPath) {
		
		// Create the node
		getOrCreateMetricPathNode(metricPath);
	}
	
	/**
	 * Creates and places the new resource notification on the Swing event queue
	 * 
	 * @param metricPaths The metric paths that became available
	 */
	private void notifyResourcesAvailableAsync(final ThornhillMetricPath[] metricPaths) {
		
		// Runs on the Swing event thread, so node insertion and listener calls happen there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Create the node and add it to the correct parent
				for(ThornhillMetricPath metricPath : metricPaths){
					notifyResourceAvailableSync(metricPath);
				}
				
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForAddedNodes(fetchMetricPaths(metricPaths));
				}
			}
		});
	}

	private void notifyResourceChangedSync(ThornhillMetricPath metricPath) {
		
		// Create the node
		getOrCreateMetricPathNode(metricPath);
	}
	
	/**
	 * Creates and places the changed resource notification on the Swing event queue
	 * 
	 * @param metricPaths The metric paths that have changed
	 */
	private void notifyResourcesChangedAsync(final ThornhillMetricPath[] metricPaths) {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Create the node and add it to the correct parent
				for(ThornhillMetricPath metricPath : metricPaths){
					notifyResourceChangedSync(metricPath);
				}		
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForChangedNodes(fetchMetricPaths(metricPaths));
				}
			}
		});
	}
	
	private void notifyResourceUnavailableSync(ThornhillMetricPath metricPath) {
		
	    // Get the node and remove it from the model
	    removeNodeFromParentSync(getMetricPathNode(metricPath));
	    
		// and remove it from our collections
		synchronized(fMetricPrefixToPathMap) {
			fMetricPrefixToPathMap.remove(metricPath.getAgentMetricPrefix());
		}
		            
		synchronized(fMetricPathToNodeMap) {
			fMetricPathToNodeMap.remove(metricPath.getAgentMetricPrefix());
		}
	}		

	/**
	 * Removes nodes for the specified resources if they are part of the node model
	 * 
	 * @param metricPaths The metric paths that are now unavailable
	 */
	private void notifyResourcesUnavailableAsync(final ThornhillMetricPath[] metricPaths) {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				// save nodes from findMetricPath
				final DefaultMutableTreeNode[] removedNodes = fetchMetricPaths(metricPaths);
				// Try and find the node for each resource in the node collection and remove it if found
				for(ThornhillMetricPath metricPath : metricPaths){
					notifyResourceUnavailableSync(metricPath);
				}
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForRemovedNodes(removedNodes);
				}
			}
		});
	}

	private void notifyMetricAvailableSync(ThornhillApplicationMetric metric) {
		getOrCreateMetricNode(metric);
	}
	
	private void notifyMetricsAvailableAsync(final ThornhillApplicationMetric[] metrics) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(ThornhillApplicationMetric metric : metrics){
					notifyMetricAvailableSync(metric);
				}
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForAddedNodes(fetchMetrics(metrics));
				}
			}
		});
	}
	
	private void notifyMetricChangedSync(ThornhillApplicationMetric metric) {
		
		// Get the node for the metric so that we can notify the model that it's changed
		DefaultMutableTreeNode node = getOrCreateMetricNode(metric);

		// Notify the model
		nodeChangedSync(node);
	}
	
	private void notifyMetricsChangedAsync(final ThornhillApplicationMetric[] metrics) {
	    
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(ThornhillApplicationMetric metric : metrics){
					notifyMetricChangedSync(metric);
				}
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForChangedNodes(fetchMetrics(metrics));
				}
			}
		});
	}

	private void notifyMetricUnavailableSync(ThornhillApplicationMetric metric) {
		
	    // Get the node and remove it from the model
	    DefaultMutableTreeNode node = getOrCreateMetricNode(metric);
	    removeNodeFromParentSync(node);	    
	    
		// Remove the internal metric
		synchronized(fMetricsToThornhillMetrics) {	
			fMetricsToThornhillMetrics.remove(metric.getMetric());
		}
		      
		synchronized(fMetricPathToNodeMap) {
			fMetricPathToNodeMap.remove(metric.getAgentMetric());
		}
	}		

	private void notifyMetricsUnavailableAsync(final ThornhillApplicationMetric[] metrics) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// save nodes from findMetric
				final DefaultMutableTreeNode[] removedNodes = fetchMetrics(metrics);
				// Try and find the node for each resource in the node collection and remove it if found
				for(ThornhillApplicationMetric metric : metrics){
					notifyMetricUnavailableSync(metric);
				}
				// notify the listeners
				if(fAppMapTreeDataNotifier != null){
					fAppMapTreeDataNotifier.notifyForRemovedNodes(removedNodes);
				}
			}
		});
	}
	
	/**
	 * Keeps at most one listener per prefix. A prefix rejected as badly formed is logged and not
	 * recorded, so a later call tries again.
	 */
	private void subscribeAlertFor(AgentMetricPrefix prefix){
		try {
			ATriageMapAlertStateListener listener = fActiveAlertListeners.get(prefix); 
			if (listener == null){
				listener = new ATriageMapAlertStateListener() {
					// Called by the alert manager; the tree work is moved onto the Swing event
					// thread.
					public void alertStateChanged(final Map<MapEntityAlertTimeRange, Integer> alertState) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Each entry updates its application or path object and then
								// refreshes the whole tree from the application node. Prefixes not
								// in fMetricPrefixToPathMap still cause the refresh.
								for(MapEntityAlertTimeRange entityRange : alertState.keySet()){
									ThornhillMetricPath alertedPath = fMetricPrefixToPathMap.get(entityRange.getMetricPrefix());
									if (alertedPath instanceof ThornhillApplication){
										((ThornhillApplication)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
									} else if (alertedPath instanceof ThornhillApplicationMetricPath) {
										((ThornhillApplicationMetricPath)alertedPath).noticeAlertStatusChanged(alertState.get(entityRange));
									}
									refreshTreeSync(fApplicationNode);
								}
							}
						});
					}
				};
				fTriageMapAlertManager.subscribeTriageMapAlert(prefix, HistoricalQueryRange.getNowIntoTheFuture(), listener);
				fActiveAlertListeners.put(prefix, listener);
			}
		} catch (BadlyFormedNameException e1) {
			if (fApplicationUI != null) {
	        fLog.error(fApplicationUI.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString ("Triage_Map_Subscription_Error", prefix.toString())); //$NON-NLS-1$
			} else {
				fLog.error(e1.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * This is the node used to represent the top-level of the application
	 */
	public class ApplicationNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {
		private static final long serialVersionUID = 1L;

		/**
		 * 
		 * Constructor.
		 * 
		 * @param application The application, must be non-null
		 */
		public ApplicationNode(ThornhillApplication application) {
			super(application);
			subscribeAlertFor(application.getMetricPath().getAgentMetricPrefix());
		}
		
		/* (non-Javadoc)
		 * @see com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode#expand(boolean)
		 */
		public void expand(boolean synchronous) {
			// The top-level query is sent only while fIsListening is unset. The first expansion
			// can block the caller for up to 2000 ms.
			startListening();
		}
	}
	
	private class MetricPathNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {
		private static final long serialVersionUID = 1L;
		volatile boolean fIsExpanded;
		/**
		 * 
		 * Constructor
		 */
		public MetricPathNode(ThornhillMetricPath metricPath) {
			super(metricPath);
		}
		/**
		 * Fetches the children on demand. The children get added as they get re-invoked by the server
		 * 
		 * @param synchronous not used, the children are always fetched asynchronously
		 */
		public void expand(boolean synchronous) {
			// Only the first expansion queries, and only when the node has no children yet. The
			// flag is never cleared, so collapsing and expanding again sends no new query.
			if (!fIsExpanded){
				fIsExpanded = true;
				if (getChildCount() == 0){
	    			ThornhillMetricPath metricPath = (ThornhillMetricPath)getUserObject();
					MatchExactMetricPrefixChildrenSpecifier specifier = new MatchExactMetricPrefixChildrenSpecifier(metricPath.getMetricPrefix(), true);
					executeMetricTreeQuery(specifier, fMetricPathsNotification);
				}
			}
		}
	}

    private void processFetchedItems(IAgentMetricTreeItem[] items) {
		TreeItemUtil util = new TreeItemUtil(items);
		
		// Any metric paths here get added as available
		List<ThornhillMetricPath> metricPaths = new ArrayList<ThornhillMetricPath>();
		List<ThornhillApplicationMetric> metrics = new ArrayList<ThornhillApplicationMetric>();
		// Paths are registered before metrics because getOrCreateThornhillMetric returns null
		// unless the metric's parent path is already in fMetricPrefixToPathMap.
		for(ESEResourceIntrinsics item : util.fMetricPaths){
			ThornhillMetricPath thornhillMetricPath = getOrCreateThornhillMetricPath(item);
			// thornhillMetricPath might be null for top-level paths that were not created
			if(thornhillMetricPath != null) {
				metricPaths.add(thornhillMetricPath);
			}
		}
		if(metricPaths.size() > 0){
			// Node creation is queued as a further Swing event, so the nodes appear only after
			// this handler, itself run from invokeLater, has returned.
			notifyResourcesAvailableAsync(metricPaths.toArray(new ThornhillMetricPath[metricPaths.size()]));
		}	
		
		for(MetricIntrinsics item : util.fMetrics){
			ThornhillApplicationMetric thornhillMetric = getOrCreateThornhillMetric(item);
			// thornhillMetric might be null if its parent path is not known yet
			if(thornhillMetric != null) {
				metrics.add(thornhillMetric);
			}
		}
		if(metrics.size() > 0){				
			notifyMetricsAvailableAsync(metrics.toArray(new ThornhillApplicationMetric[metrics.size()]));
		}		
    }
	
	/**
	 * Listens for the results of a metric/metric path query
	 */
	private class MetricPathsNotification implements IMetricTreeNotification {
		
	    /**
	     * Nothing to do once the initial matches have been delivered
	     */
		public void initialMatchesFinished() throws ConnectionException {
		}

		/**
		 * Metrics were found
		 * 
		 * @param items The metric tree items that were added
		 */
		public void itemsAdded(final IAgentMetricTreeItem[] items) throws ConnectionException {
			
			// Query callbacks are moved to the Swing event thread, where all node creation
			// happens.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					processFetchedItems(items);
				}
			});
		}

		/**
		 * Some metrics have been changed
		 * 
		 * @param items The metric tree items that have changed
		 */
		public void itemsChanged(final IAgentMetricTreeItem[] items) throws ConnectionException {
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					
					TreeItemUtil util = new TreeItemUtil(items);
					
					List<ThornhillMetricPath> metricPaths = new ArrayList<ThornhillMetricPath>();
					List<ThornhillApplicationMetric> metrics = new ArrayList<ThornhillApplicationMetric>();
					// First look through for metric paths that have changed
					for(ESEResourceIntrinsics item : util.fMetricPaths){
						ThornhillMetricPath thornhillMetricPath = getOrCreateThornhillMetricPath(item);
						// thornhillMetricPath might be null for top-level paths that were not created
						if(thornhillMetricPath != null) {
							// The model objects take the new intrinsics before the change
							// notifications are queued.
							thornhillMetricPath.noticeIntrinsicsChanged(item);
							metricPaths.add(thornhillMetricPath);
						}
					}
					if(metricPaths.size() > 0){
						notifyResourcesChangedAsync(metricPaths.toArray(new ThornhillMetricPath[metricPaths.size()]));
					}
					// Then check to see if any metrics have changed
					for(MetricIntrinsics item : util.fMetrics){
						ThornhillApplicationMetric thornhillMetric = getOrCreateThornhillMetric(item);
						// thornhillMetric might be null if its parent path is not known yet
						if(thornhillMetric != null) {
							thornhillMetric.noticeIntrinsicsChanged(item);
							metrics.add(thornhillMetric);
						}
					}
					if(metrics.size() > 0){				
						notifyMetricsChangedAsync(metrics.toArray(new ThornhillApplicationMetric[metrics.size()]));
					}
				}
			});
		}

		
		
		/**
		 * Some metrics have been removed
		 * 
		 * @param items The metric tree items that have been removed
		 */
		public void itemsRemoved(final IAgentMetricTreeItem[] items) throws ConnectionException {
			
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					
					TreeItemUtil util = new TreeItemUtil(items);
					
					
					// First check to see if any metrics have been removed
					List<ThornhillMetricPath> metricPaths = new ArrayList<ThornhillMetricPath>();
					List<ThornhillApplicationMetric> metrics = new ArrayList<ThornhillApplicationMetric>();
					
					// Metrics are handled before paths for two reasons. Their lookup needs the
					// parent path still registered in fMetricPrefixToPathMap, and the queued
					// removals then take leaves out of the tree before their parent.
					for(MetricIntrinsics item : util.fMetrics){
						ThornhillApplicationMetric thornhillMetric = getOrCreateThornhillMetric(item);
						// thornhillMetric might be null if its parent path is not known yet
						if(thornhillMetric != null) {
							metrics.add(thornhillMetric);
						}
					}
					 
					if(metrics.size() > 0){
						notifyMetricsUnavailableAsync(metrics.toArray(new ThornhillApplicationMetric[metrics.size()]));
					}
					
					// Then look through for metric paths that have been removed
					for(ESEResourceIntrinsics item : util.fMetricPaths){
						ThornhillMetricPath thornhillMetricPath = getOrCreateThornhillMetricPath(item);
						if(thornhillMetricPath != null) {
							metricPaths.add(thornhillMetricPath);
						}
					}
					
					if(metricPaths.size() > 0){
						notifyResourcesUnavailableAsync(metricPaths.toArray(new ThornhillMetricPath[metricPaths.size()]));
					}
				}
			});
		}

		/**
         * Notifies any clients of an exception
         * 
         * @param e The thrown exception
         */
		public void noticeException(Exception e) throws ConnectionException {
			fLog.verbose(e);
		}
	}
	
	/**
	 * TreeUtil goes through all IAgentMetricTreeItems and stores them in a MetricPath and Metric List
	 */
	private static class TreeItemUtil {
		final List<ESEResourceIntrinsics> fMetricPaths = new ArrayList<ESEResourceIntrinsics>();
		final List<MetricIntrinsics> fMetrics = new ArrayList<MetricIntrinsics>();
		
		public TreeItemUtil(IAgentMetricTreeItem[] items) {
			// Items that are not metrics are cast to ESEResourceIntrinsics. An empty array leaves
			// both lists empty.
			for (IAgentMetricTreeItem item : items) {
				if(item.isMetric()){
					fMetrics.add((MetricIntrinsics)item);
				}else{
					fMetricPaths.add((ESEResourceIntrinsics)item);
				}
			}
		}
	}
	
	/**
	 * Adds @see IAppMapTreeDataListener to the notifier 
	 * @param listener
	 */
	public void addAppMapDataTreeListener(IAppMapTreeDataListener listener){
		if (listener == null) throw (new IllegalArgumentException("Instance of "+IAppMapTreeDataListener.class.getSimpleName()+" was null")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (fAppMapTreeDataNotifier == null) fAppMapTreeDataNotifier = new AppMapTreeDataNotifier();
		fAppMapTreeDataNotifier.addListener(listener);
	}
}
