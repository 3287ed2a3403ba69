/*
 * Shows the dependency map for one selected application and tracks which applications on it have
 * their dependencies expanded. displayItem resets the two label sets so that only the selected
 * application is visible. It then closes earlier subscriptions, replaces the graph under the lock
 * and subscribes to the APM service, whose edges arrive asynchronously through an
 * AppMapDataNotification bound to that new graph. The expand and collapse methods add or remove
 * ApplicationVertex labels in the visible and hidable sets, with collapse recursing along outgoing
 * edges, and most of them finish by calling applyPerspective. fIsCollapsingApplications records
 * whether the last action was a collapse.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.dorratra.apm.model.data.criteria.EdgeQueryCriteria;
import com.dorratra.apm.model.data.impl.Owner;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.GraphFactory;
import com.dorratra.introscope.console.thornhill.ui.appmap.model.AppMapDataNotification;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.apm.DataRetrievalFailureException;
import com.dorratra.introscope.spec.server.beans.apm.IApmService;
import com.dorratra.introscope.spec.server.beans.apm.notification.AApmEdgeDataNotification;
import com.dorratra.introscope.spec.server.beans.apm.notification.AsyncApmEdgeDataResultSet;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppMapTypeViewer extends AAppMapTypeViewer {

    //Set of Applications displayed in the graph which are expanded
    private Set<String> fVisibleApplications;

    //Set of Applications displayed in the graph which can be collpased further
    private Set<String> fHidableApplications;

    // This flag indicates whether current action is collapsing dependencies of applications.
    private boolean fIsCollapsingApplications = true;

    /**
     *
     * @see com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer#initialize()
     */
    protected void initialize() {
        super.initialize();
        // Both sets are created only here, so any method that touches them before initialize has
        // run would hit null fields.
        fVisibleApplications = new HashSet<String>();
        fHidableApplications = new HashSet<String>();
    }

    public String getNodeName() {
        return "By Frontend";
    }

    public String getHealthNodeName() {
        return "Health";
    }
    
    /**
     * Returns true if the given IThornhillItem can be visualized by this
     * ThornhillTypeViewer.
     *
     * @return true if this item is supported by this view
     */
    public boolean isSupported(IThornhillItem item) {
        // A null item fails instanceof too, so only ThornhillApplication items are supported; for
        // any other item the macro dialog is refreshed before false is returned.
        boolean isSupported = item instanceof ThornhillApplication;
        if (!isSupported) {
            updateMacroDialog();
        }
        return isSupported;
    }

    /**
     * @param historicalRange
     * @throws ConnectionException
     *
     * @see com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer#displayItem(com.dorratra.introscope.console.thornhill.manager.IThornhillItem, com.dorratra.introscope.util.HistoricalQueryRange)
     */
    public void displayItem(final IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException {
        super.displayItem(item, historicalRange);
        fTablePanel.setHistoricalRange(fHistoricalRange);
        fAlertDetailPanel.setHistoricalRange(fHistoricalRange);
        // On the first display fSelectedItem is still null, so the locations table is toggled off
        // only when a different item replaces an earlier one while that table is shown.
        if(fSelectedItem != null){
        	// Hide locations table if it is displayed
        	if(!fSelectedItem.equals(item) && isLocationsTableDisplayed()){
        		toggleLocationsTable();
        	}
        }
        fSelectedItem = item;

        // For an application, both sets are emptied and only its own name is made visible, so each
        // newly displayed application starts with its dependencies collapsed; a non-application
        // item leaves fApplication and the sets as they were.
        if(fSelectedItem instanceof ThornhillApplication){
        	fVisibleApplications.clear();
        	fHidableApplications.clear();

        	ThornhillApplication application = (ThornhillApplication) fSelectedItem;
        	fApplication = application;
        	fVisibleApplications.add(fApplication.getApplicationName());
        }

        // Old subscriptions are closed before the graph is replaced, and the new subscription is
        // made inside the same lock, so it is created against the fresh graph.
        closeActiveSubscriptions();


        synchronized (getLock()) {
            // The first display only creates the graph; later displays tear the previous graph
            // down before taking a new one from the factory.
            if (fAppMapGraph == null) {
                fAppMapGraph = GraphFactory.getInstance().getApplicationGraph();
            } else {
            	fAppMapGraph.teardown();
            	fAppMapGraph = GraphFactory.getInstance().getApplicationGraph();
            }
            subscribeToAppMapService();
        }
    }

    /**
     * Subscribes to the APM service for the edges of the selected application.
     */
    public void subscribeToAppMapService() {

        SessionToken sessionToken = getUserInterfaceServices().getAllManagersHandle().getNexusManager().getSessionToken();


        try {

        	// Marks the initial retrieval as in progress, which the interface ties to accepting
        	// buffered edges, and shows the disabled view while the request is made.
        	setInitialRetrievalInProgress(true);
            getPerspectiveBuilder().prepareDisabledView(this, fGraphManager);
            fFeedback.debug(Messages.getString("AppMapTypeViewer.DebugSubscribingToService"));
            IApmService apmService =
                MessageServiceFactory2.getService(getTypeViewerHelper().getMainPostOffice(), IApmService.class);

            // Asks for edges owned by the selected application at METHOD_CLASS vertex level,
            // including secondary-context edges, and addTimeRange then narrows the query to the
            // viewer's time range.
            EdgeQueryCriteria queryCriteria = EdgeQueryCriteria.create().ownerObjectEq(new Owner(fApplication.getApplicationName(), OwnerType.APPLICATION))
    												.vertexHierarchyLevelEq(HierarchyLevel.METHOD_CLASS)
    												.secondaryContextEdges();
            queryCriteria = addTimeRange(queryCriteria);

			// The current time in milliseconds serves as the subscription ID; it is given to the
			// callback and appears in the debug message.
			long subscriptionID = System.currentTimeMillis();
			AApmEdgeDataNotification callBack = new AppMapDataNotification(this, fAppMapGraph,fFeedback, subscriptionID);
			AsyncApmEdgeDataResultSet resultSet = new AsyncApmEdgeDataResultSet(getTypeViewerHelper().getMainPostOffice(), callBack);
            // The call returns at once; results come back through resultSet to the callback, and
            // the result set is registered with the base class under the application name.
            apmService.getEdgesAsyncBy(sessionToken, queryCriteria,	resultSet);

            registerAppMapSubscription(fApplication.getApplicationName(), resultSet);
            if(fFeedback.isDebugEnabled()){
            	String	message = Messages.getString("AppMapTypeViewer.DebugSubscriptionCreated", Long.valueOf(subscriptionID), new Date(System.currentTimeMillis()));
                fFeedback.debug(message);
            }
        } catch (ConnectionException e) {
            fFeedback.error(e);
            // Only a ConnectionException whose cause is a RuntimeException with "read permission"
            // in its message switches to the unauthorized view; other connection errors are only
            // reported.
            if (e.getCause() instanceof RuntimeException && e.getCause().getMessage().indexOf("read permission") != -1) {
	            getPerspectiveBuilder().prepareUnAuthorizedView(this, fGraphManager);
            }
            if (fFeedback.isDebugEnabled()) {
                e.printStackTrace();
            }
        } catch (ServiceException e) {
            fFeedback.error(e);
            if (fFeedback.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        catch (DataRetrievalFailureException drfe){
        	handleDBError();
            if (fFeedback.isDebugEnabled()) {
                drfe.printStackTrace();
            }
        }
        catch (Exception e) {
            fFeedback.error(e);
            if (fFeedback.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the live set rather than a copy, so callers see later expand and collapse changes.
     */
    public Set<String> getVisibleApplications(){
    	return fVisibleApplications;
    }

    public Set<String> getHidableApplications(){
    	return fHidableApplications;
    }


    public boolean isCollapsingApplications() {
		return fIsCollapsingApplications;
	}

    /**
     * Expands all dependencies for all applications displayed on map and, if requested, shows the map.
     *
     */
    public void expandAllDependencies(boolean applyPerspective) {
    	// Reads vertices from the model graph, not the displayed nodes, and adds the label of each
    	// non-root ApplicationVertex to both sets; labels already present are unaffected because
    	// these are sets.
    	fIsCollapsingApplications = false;
    	List<ABlamePointVertex> allNodes = (List)fAppMapGraph.getVertices();
    	List<ABlamePointVertex> rootVertices = getRootVertices();

    	for(ABlamePointVertex node : allNodes)
    	{
    		if (rootVertices.contains(node) || node == null || !(node instanceof ApplicationVertex)) continue;
    		String label = ((ApplicationVertex)node).getLabel();
    		fVisibleApplications.add(label);
    		fHidableApplications.add(label);
    	} // end outer for loop

    	if(applyPerspective)
    		applyPerspective();
    }

    /**
     * Collapses all dependencies for all applications displayed on map and shows the map.
     *
     */
    public void collapseAllDependencies() {
    	// Works on the displayed nodes: each non-root application node loses its label from both
    	// sets, and every node reached through its outgoing edges is collapsed recursively.
    	fIsCollapsingApplications = true;
    	List<TSENode> allNodes = fGraphManager.getMainDisplayGraph().nodes();

    	for(TSENode node : allNodes)
    	{
    		Object userObject = node.getUserObject();
    		if (fRootNodes.contains(node) || userObject == null || !(userObject instanceof ApplicationVertex)) continue;
    		String label = ((ApplicationVertex)userObject).getLabel();
    		fVisibleApplications.remove(label);
    		fHidableApplications.remove(label);

   			// Each target node of an outgoing edge is passed to the recursive helper, which stops
   			// at nodes that are already collapsed.
   			Iterator outEdgeItr = node.buildOutEdges(1).iterator();
    		while(outEdgeItr.hasNext()){
    			TSEEdge edge = (TSEEdge) outEdgeItr.next();
    			TSENode child = (TSENode)edge.getTargetNode();
    			removeDependenciesOfChildrenApplications(child);
    		  }
    	} // end outer for loop


    	applyPerspective();
    }

    /**
     * Checks whether all the applications displayed on the map are expanded or not.
     */
    public boolean isAllExpanded() {
    	// An empty graph gives true; the result turns false at the first non-root application node
    	// whose "CanUnroll" attribute is true, and a missing attribute counts as false.
    	boolean isAllExpanded = true;
    	List<TSENode> allNodes = fGraphManager.getMainDisplayGraph().nodes();

    	for(TSENode node : allNodes)
    	{
    		Object userObject = node.getUserObject();
    		if (fRootNodes.contains(node) || userObject == null || !(userObject instanceof ApplicationVertex)) continue;

    		Boolean rollable = (Boolean) node.getAttributeValue("CanUnroll");
    		if(rollable == null || !rollable)
    			continue;

    		isAllExpanded = false;
    		break;
    	} // end outer for loop

    	return isAllExpanded;
    }

    /**
     * Checks whether "Expand all" needed or not. If any application displayed on the map is either collapsed or can be collpased further.
     */
    public boolean isExpandAllNeeded() {
    	// Unlike isAllExpanded, root nodes are checked too; one application node with "CanUnroll"
    	// or "IsRollable" set to true is enough to return true.
    	boolean isExpandAllNeeded = false;
    	List<TSENode> allNodes = fGraphManager.getMainDisplayGraph().nodes();

    	for(TSENode node : allNodes)
    	{
    		Object userObject = node.getUserObject();
    		if (userObject == null || !(userObject instanceof ApplicationVertex)) continue;

    		Boolean unrollable = (Boolean) node.getAttributeValue("CanUnroll");
    		if(unrollable != null && unrollable){
    			isExpandAllNeeded = true;
    			break;
    		}

    		Boolean rollable = (Boolean) node.getAttributeValue("IsRollable");
    		if(rollable != null && rollable){
    			isExpandAllNeeded = true;
    			break;
    		}
    	} // end outer for loop

    	return isExpandAllNeeded;
    }

	/**
	 * Expands show hidden dependencies for a single application.
	 *
	 */
	public void addDependenciesToApplication(TSENode sourceNode)
	{
		// A node without an ApplicationVertex leaves the sets unchanged, but the perspective is
		// still reapplied; the collapsing flag is not reset here.
		Object userObject = sourceNode.getUserObject();
    	if (userObject != null &&  userObject instanceof ApplicationVertex)
    	{
    		String label = ((ApplicationVertex)userObject).getLabel();
    		fVisibleApplications.add(label);
    		fHidableApplications.add(label);
		}

    	applyPerspective();
	}

	/**
	 * Removes dependencies from a single application displayed on the map and shows the map.
	 *
	 */
	public void removeDependenciesOfApplication(TSENode sourceNode)
	{
		// Setting the flag before applyPerspective lets isCollapsingApplications report a collapse
		// while the map is rebuilt.
		fIsCollapsingApplications = true;
		Object userObject = sourceNode.getUserObject();
    	if (userObject != null && userObject instanceof ApplicationVertex)
    	{
    		String label = ((ApplicationVertex)userObject).getLabel();
    		fVisibleApplications.remove(label);
    		fHidableApplications.remove(label);

   			Iterator outEdgeItr = sourceNode.buildOutEdges(1).iterator();
    		while(outEdgeItr.hasNext()){
    			TSEEdge edge = (TSEEdge) outEdgeItr.next();
    			TSENode child = (TSENode)edge.getTargetNode();
    			removeDependenciesOfChildrenApplications(child);
	    	}
		}

    	applyPerspective();
	}

	public void removeDependenciesOfChildrenApplications(TSENode sourceNode)
	{
		fIsCollapsingApplications = true;
                Object userObject = sourceNode.getUserObject();
                    if(userObject == null || !(userObject instanceof ApplicationVertex)) return;

    			String label = ((ApplicationVertex)userObject).getLabel();
    			// Recursion stops at labels that are not visible and at the selected application,
    			// so the selected application is never collapsed. Because a label is removed
    			// before its children are visited, a cycle ends there: for A→B→A, collapsing B
    			// removes B, then reaches A, and returns when the path comes back to B.
    			if(!fVisibleApplications.contains(label)|| fApplication.getApplicationName().equals(label))
                        return;

    		fVisibleApplications.remove(label);
    		fHidableApplications.remove(label);

   			Iterator outEdgeItr = sourceNode.buildOutEdges(1).iterator();

    		while(outEdgeItr.hasNext()){
    			TSEEdge edge = (TSEEdge) outEdgeItr.next();
    			TSENode child = (TSENode)edge.getTargetNode();
    			removeDependenciesOfChildrenApplications(child);
	    	}
	}

	/**
	 * After the base teardown both sets are emptied, and the next application display repopulates
	 * them.
	 */
	public void teardown() {
        super.teardown();
        fVisibleApplications.clear();
        fHidableApplications.clear();
	}
}
