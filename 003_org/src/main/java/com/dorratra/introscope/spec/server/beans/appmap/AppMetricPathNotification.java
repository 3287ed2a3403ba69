/*
 * Relays ongoing-query results for agent metric tree items to a remote IQueryMatch callback, after
 * removing items whose resource lies under an application or business process the user may not
 * access for the given action. The constructor takes the callback from a MetricPathNotification
 * and wraps it in a CallbackConnector proxy. Each dataAdded, dataChanged and dataRemoved call
 * filters its batch and forwards only a non-empty result. initialMatchesFinished and
 * noticeException are passed straight through, and close shuts the callback down.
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

public class AppMetricPathNotification
  extends AQueryNotification
{
  private IPermissionChecker fPermissionChecker;
  private IUser fUser;
  private String fAction;
  private CallbackConnector fConnector;
  private Callback fCallback;
  private IQueryMatch fQueryNotificationCallback;
  private static final String EEM_APPLICATION_RESOURCE_TYPE = "Application";
  private static final String EEM_BUSINESS_PROCESS_RESOURCE_TYPE = "BusinessProcess";
  
  public AppMetricPathNotification(PostOffice po, MetricPathNotification notification, IPermissionChecker permissionChecker, IUser user, String action)
    throws EndpointNotFoundException
  {
    super(po);
    this.fPermissionChecker = permissionChecker;
    this.fUser = user;
    this.fAction = action;
    this.fCallback = notification.getCallback();
    // The connector presents the callback as an IQueryMatch proxy through the post office, and
    // every forwarding call below goes through this proxy rather than to the callback directly.
    this.fConnector = new CallbackConnector(po, this.fCallback, IQueryMatch.class);
    this.fQueryNotificationCallback = ((IQueryMatch)this.fConnector.getInterface());
  }
  
  public void dataAdded(Collection dataset)
    throws ConnectionException
  {
    Collection items = filterItems(dataset);
    // A batch that arrives empty or is emptied by filtering is not forwarded, so the receiver
    // never gets a call with no items.
    if (items.size() == 0) {
      return;
    }
    this.fQueryNotificationCallback.dataAdded(items);
  }
  
  public void dataChanged(Collection dataset)
    throws ConnectionException
  {
    Collection items = filterItems(dataset);
    if (items.size() == 0) {
      return;
    }
    this.fQueryNotificationCallback.dataChanged(items);
  }
  
  public void dataRemoved(Collection dataset)
    throws ConnectionException
  {
    Collection items = filterItems(dataset);
    if (items.size() == 0) {
      return;
    }
    this.fQueryNotificationCallback.dataRemoved(items);
  }
  
  public void initialMatchesFinished()
    throws ConnectionException
  {
    this.fQueryNotificationCallback.initialMatchesFinished();
  }
  
  public void noticeException(Exception e)
    throws ConnectionException
  {
    this.fQueryNotificationCallback.noticeException(e);
  }
  
  // Drops items under an application or business process the user has no permission for
  private Collection filterItems(Collection dataset)
  {
    // Each element must be an IAgentMetricTreeItem; any other type makes toArray throw
    // ArrayStoreException.
    IAgentMetricTreeItem[] treeItems = (IAgentMetricTreeItem[])dataset.toArray(new IAgentMetricTreeItem[dataset.size()]);
    List<IAgentMetricTreeItem> filteredList = new ArrayList();
    for (IAgentMetricTreeItem agentMetricTreeItem : treeItems)
    {
      AgentMetricPrefix prefix = agentMetricTreeItem.getResource();
      // A prefix with zero or one segment is kept without a permission check, since it has no
      // second segment to name the application or process.
      if (prefix.getSegmentCount() > 1)
      {
        String firstSegment = prefix.getSegment(0);
        String appName;
        // Example: a prefix whose segment 0 is "Monitored Components" and segment 1 is "Shop" is
        // kept only if the user holds the action on the Application resource "Shop". A first
        // segment of "Business Processes" checks a BusinessProcess resource instead, and any other
        // first segment is kept unchecked.
        if ("Monitored Components".equals(firstSegment))
        {
          appName = prefix.getSegment(1);
          if (!this.fPermissionChecker.hasPermission(this.fUser, appName, "Application", this.fAction)) {
            continue;
          }
        }
        else if ("Business Processes".equals(firstSegment))
        {
          appName = prefix.getSegment(1);
          if (!this.fPermissionChecker.hasPermission(this.fUser, appName, "BusinessProcess", this.fAction)) {
            continue;
          }
        }
      }
      filteredList.add(agentMetricTreeItem);
    }
    return filteredList;
  }
  
  public void close()
  {
    // Releases the callback that the constructor took from the MetricPathNotification.
    this.fCallback.close();
  }
}
