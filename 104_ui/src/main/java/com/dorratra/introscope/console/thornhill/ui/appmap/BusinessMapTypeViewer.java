/*
 * Shows the map for a business process that is selected directly or through one of its
 * transactions, and can switch application nodes to a resource-indicating shape. displayItem hides
 * the table panel when the process name changes and replaces the graph under fLock. For a null
 * item it then shows the disabled view; otherwise it subscribes to edges whose
 * business-transaction-component owner name starts with the process name. Changing the resource
 * indicators restyles each application node on the displayed graph and redraws the canvas.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.drawing.TSRectShape;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.dorratra.apm.model.data.criteria.EdgeQueryCriteria;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.NodeBuilderManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.GraphFactory;
import com.dorratra.introscope.console.thornhill.ui.appmap.model.AppMapDataNotification;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.apm.IApmService;
import com.dorratra.introscope.spec.server.beans.apm.notification.AApmEdgeDataNotification;
import com.dorratra.introscope.spec.server.beans.apm.notification.AsyncApmEdgeDataResultSet;
import com.dorratra.introscope.spec.server.beans.appmap.DataRetrievalFailureException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

import java.util.List;

public class BusinessMapTypeViewer extends AAppMapTypeViewer {

	private boolean fShowResourceIndicators = false;

    /**
     *
     * @see com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer#isCollapsingApplications()
     */
    public boolean isCollapsingApplications() {
        // This viewer never reports that it is collapsing applications.
        return false;
    }
    
    public String getNodeName() {
        return "By Business Service";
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
        
        // Unlike the application viewer, a null item is supported here; displayItem answers it
        // with the disabled view instead of a subscription.
        boolean isSupported = (item == null) 
        						|| 
        					  (item instanceof ThornhillBusinessProcess) 
        					  	|| 
         					  (item instanceof ThornhillBusinessTransaction);
        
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
        
        if(fSelectedItem != null){
        	// Hide the table panel when the selected business process changes
        	if(!fSelectedItem.equals(item)){
        		// The process name is the text after the first '|'. A transaction path has its
        		// last segment cut off first, so "X|Order|Checkout" gives "X|Order" and then
        		// "Order". A path without '|' is used whole.
        		boolean isScopeChanged = false;
        		
        		// If the old item is neither a process nor a transaction, the path stays empty and
        		// oldBPName is "".
        		String path = "";
        		
        		if(fSelectedItem instanceof ThornhillBusinessProcess)
        			path = ((ThornhillBusinessProcess) fSelectedItem).getRelativePath();
        		else if(fSelectedItem instanceof ThornhillBusinessTransaction){
        			path = ((ThornhillBusinessTransaction) fSelectedItem).getRelativePath();
        			path = path.substring(0, path.lastIndexOf('|'));
        		}
        			
    			String oldBPName = path.substring(path.indexOf('|') + 1);
        		
    			if(item instanceof ThornhillBusinessProcess)
    				path = ((ThornhillBusinessProcess) item).getRelativePath();
    			else if(item instanceof ThornhillBusinessTransaction){
    				path = ((ThornhillBusinessTransaction) item).getRelativePath();
    				path = path.substring(0, path.lastIndexOf('|'));
    			}
    			else isScopeChanged = true;
    			
    			String newBPName = path.substring(path.indexOf('|') + 1);
    			
    			// The table is hidden only when the process name differs and the new item is a
    			// process or transaction; a null item or any other type leaves it as it is.
    			if(!oldBPName.equals(newBPName) && !isScopeChanged)
    				fTablePanel.setVisible(false);
    		}
        }
        
        fSelectedItem = item;

        closeActiveSubscriptions();

        synchronized( fLock )
        {
        	if( fAppMapGraph == null )
        	{
        		fAppMapGraph = GraphFactory.getInstance().getBusinessProcessGraph();
        	}
        	else
        	{
        		fAppMapGraph.teardown();
        		fAppMapGraph = GraphFactory.getInstance().getBusinessProcessGraph();
        	}

        	// A null selection gets the disabled view and no subscription.
        	if(fSelectedItem == null){
                getPerspectiveBuilder().prepareDisabledView(this,fGraphManager);
        	}
        	else
        		subscribeToAppMapService();
        }

    }

    /**
     * Subscribes to the APM service for the edges of the selected business process.
     */
    public void subscribeToAppMapService() {

        SessionToken sessionToken = getUserInterfaceServices().getAllManagersHandle().getNexusManager().getSessionToken();


        try {

            setInitialRetrievalInProgress(true);

            IApmService apmService = MessageServiceFactory2.getService(getTypeViewerHelper().getMainPostOffice(), IApmService.class);
            String path = "";

    		// Any item other than a process is cast to IThornhillBusinessItem and loses its last
    		// path segment, so a transaction resolves to its parent process.
    		if(fSelectedItem instanceof ThornhillBusinessProcess)
    			path = ((ThornhillBusinessProcess) fSelectedItem).getRelativePath();
    		else{
    			path = ((IThornhillBusinessItem) fSelectedItem).getRelativePath();
    			path = path.substring(0, path.lastIndexOf('|'));
    		}

            getPerspectiveBuilder().prepareDisabledView(this,fGraphManager);

            String bpName = path.substring(path.indexOf('|') + 1);
            
            // The derived name is kept in fBusinessProcessName and is also the key under which the
            // subscription is registered.
            fBusinessProcessName = bpName;

            // The trailing '|' keeps the prefix match to this process: "Order|" does not match an
            // owner such as "OrderHistory|Pay".
            path = bpName + "|";

            /*
             * Create the EdgeQueryCriteria with an OwnerNameStartsWith type of business component.
             */
            EdgeQueryCriteria queryCriteria = EdgeQueryCriteria.create()
                   .ownerNameStartsWith(path, OwnerType.BIZTRANSACTIONCOMPONENT)
                   .vertexHierarchyLevelEq(HierarchyLevel.METHOD_CLASS);

            queryCriteria = addTimeRange(queryCriteria);
            
			// The current time in milliseconds serves as the subscription ID, which is shared by
			// the callback and the debug message.
			long subscriptionID = System.currentTimeMillis();
			AApmEdgeDataNotification callBack = new AppMapDataNotification(this, fAppMapGraph,fFeedback, subscriptionID);
			AsyncApmEdgeDataResultSet resultSet = new AsyncApmEdgeDataResultSet(getTypeViewerHelper().getMainPostOffice(), callBack);
            apmService.getEdgesAsyncBy(sessionToken, queryCriteria, resultSet);

            registerAppMapSubscription( fBusinessProcessName, resultSet );
            if(fFeedback.isDebugEnabled()){
            	String	message = Messages.getString("BusinessMapTypeViewer.DebugSubscriptionCreated", Long.valueOf(subscriptionID));
                fFeedback.debug(message);
            }

        } catch (ConnectionException e) {
            fFeedback.error(e);
            // Only a ConnectionException whose cause is a RuntimeException mentioning "read
            // permission" leads to the unauthorized view.
            if (e.getCause() instanceof RuntimeException && e.getCause().getMessage().indexOf("read permission") != -1) {
	            getPerspectiveBuilder().prepareUnAuthorizedView(this,fGraphManager);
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
			// Data retrieval failures go to handleDBError; other exceptions are reported through
			// the feedback channel, with stack traces only in debug mode.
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

	@Override
	public void setShowingResourceIndicators( boolean showResourceIndicators )
	{
		// The flag is stored first because the no-argument overload reads it when restyling the
		// nodes.
		fShowResourceIndicators = showResourceIndicators;
		setShowingResourceIndicators();
	}
	
	@SuppressWarnings("unchecked")
	public void setShowingResourceIndicators()
	{
	    // Only nodes whose user object is an ApplicationVertex are changed; each gets the
	    // "ShowResourcesIndicator" attribute and either the resource-indicating shape or a plain
	    // rectangle.
	    List<TSENode> nodes = (List<TSENode>)fCanvas.getGraphManager().getMainDisplayGraph().nodes();
	    
	    for( TSENode node : nodes )
	    {
  	         Object userObject = node.getUserObject( );
  	         if( userObject instanceof ApplicationVertex )
  	         {
  	        	 node.setAttribute( "ShowResourcesIndicator", fShowResourceIndicators );
  	        	 
  	        	 if( fShowResourceIndicators )
  	        		 node.setShape( NodeBuilderManager.kResourceIndicatingShape );
  	        	 else
  	        		 node.setShape( TSRectShape.getInstance( ) );
  	         }
	    }
	    
	    // The graph is redrawn and then repainted so that the new shapes appear.
	    fCanvas.drawGraph( );
	    fCanvas.fastRepaint( );
	}
	
}
