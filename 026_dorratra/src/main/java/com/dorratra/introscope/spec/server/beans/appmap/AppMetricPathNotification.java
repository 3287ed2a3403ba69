/*
 * Passes ongoing-query notifications on to a remote IQueryMatch callback, first removing metric
 * tree items the user may not access. The constructor takes the callback from a
 * MetricPathNotification and, through a CallbackConnector on the PostOffice, gets an IQueryMatch
 * interface for it. The added, changed and removed batches each go through filterItems and are
 * forwarded only when something survives. Completion and exception notices are forwarded
 * unfiltered, and close closes the callback.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.permission.IPermissionChecker;
import com.dorratra.introscope.permission.IUser;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.IQueryMatch;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppMetricPathNotification extends AQueryNotification {

	private IPermissionChecker	fPermissionChecker;
	private IUser				fUser;
	private String				fAction;
	private CallbackConnector	fConnector;
	private Callback			fCallback;
	private IQueryMatch			fQueryNotificationCallback;

	/**
	 * These resource type strings are passed to the permission checker, with the user and action,
	 * for application and business process names.
	 */
	private static final String EEM_APPLICATION_RESOURCE_TYPE = "Application";
	private static final String EEM_BUSINESS_PROCESS_RESOURCE_TYPE = "BusinessProcess";

	public AppMetricPathNotification (PostOffice po, MetricPathNotification notification, IPermissionChecker permissionChecker, IUser user, String action) throws EndpointNotFoundException {
		super(po);
		
		fPermissionChecker = permissionChecker;
		fUser = user;
		fAction = action;
		fCallback = notification.getCallback();
		
		// The connector makes the notification's callback reachable as an IQueryMatch, and every
		// forwarded notification goes through that interface.
		fConnector = new CallbackConnector (po, fCallback, IQueryMatch.class);
		fQueryNotificationCallback = (IQueryMatch) fConnector.getInterface();
	}
	
	public void dataAdded (Collection dataset) throws ConnectionException {
		Collection items = filterItems (dataset);
		// Empty batches are never sent: if all three items in a batch are denied, the remote side
		// sees no dataAdded call at all.
		if (items.size() == 0) return;
		fQueryNotificationCallback.dataAdded(items);
	}

	public void dataChanged (Collection dataset) throws ConnectionException {
		Collection items = filterItems (dataset);		
		if (items.size() == 0) return;
		fQueryNotificationCallback.dataChanged(items);
	}

	public void dataRemoved (Collection dataset) throws ConnectionException {
		Collection items = filterItems (dataset);		
		if (items.size() == 0) return;
		fQueryNotificationCallback.dataRemoved(items);
	}

	public void initialMatchesFinished() throws ConnectionException {
		fQueryNotificationCallback.initialMatchesFinished();
	}
	
	public void noticeException(Exception e) throws ConnectionException {
		fQueryNotificationCallback.noticeException (e);
	}

	private Collection filterItems (Collection dataset) {
        // toArray with a typed array throws ArrayStoreException if any element is not an
        // IAgentMetricTreeItem, so every dataset must contain only tree items.
        IAgentMetricTreeItem[] treeItems = (IAgentMetricTreeItem[])dataset.toArray (new IAgentMetricTreeItem[dataset.size()]);
		List<IAgentMetricTreeItem> filteredList = new ArrayList<IAgentMetricTreeItem>();
		for(IAgentMetricTreeItem agentMetricTreeItem : treeItems) {
			//Check only when Agent Metric Tree contains "Monitored Components" as component or "Business Processes" as component
			AgentMetricPrefix prefix = agentMetricTreeItem.getResource(); 
			// A name is taken from segment 1, so a prefix with one segment or fewer is kept
			// without a check. For segments ["Monitored Components", "Shop"], the user must hold
			// fAction on application "Shop".
			if(prefix.getSegmentCount() > 1) {
                String firstSegment = prefix.getSegment(0);
                // Filter out all the agent metric tree nodes that represent resources (applications or business processes) a user does not have access to
				if("Monitored Components".equals(firstSegment)) {
                    String appName = prefix.getSegment(1);
                    if( ! fPermissionChecker.hasPermission( fUser, appName, EEM_APPLICATION_RESOURCE_TYPE, fAction)) {
                        // Skipping the add drops the denied item, while the rest of the batch is
                        // still processed.
                        continue;
                    }                
                } else if("Business Processes".equals(firstSegment)) {
                    String bpName = prefix.getSegment(1);
                    if( ! fPermissionChecker.hasPermission( fUser, bpName, EEM_BUSINESS_PROCESS_RESOURCE_TYPE, fAction)) {
                        continue;
                    }
                }
			}	
			// Items whose first segment is neither of the two checked values pass through
			// unchanged.
			filteredList.add(agentMetricTreeItem);
		}

		// A new list is returned, and the caller's dataset is not modified.
		return filteredList;
	}
	
	public void close() {
		fCallback.close();
	}	
}
