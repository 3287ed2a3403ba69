package com.dorratra.introscope.console.thornhill.ui.appmap.catalyst;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

/**
 * Appmap EM alert manager that is responsible for
 * launching queries and caching the results.
 * 
 */
public class AppMapCatalystAlertManager extends AAppMapCatalystService {
	
	private final AAppMapTypeViewer fTypeViewer;
	/**
	 * Keys are the host's database id, as used by addAlert and createMapEntry. A key holding an
	 * empty list still counts as a subscription.
	 */
	private ConcurrentHashMap<String, java.util.List<Alert>> fDbHostToAlertsMap; // database url to list alerts map
	private ConcurrentHashMap<String, Database> fDbIdToDatabaseMap; // database id to database map

	public AppMapCatalystAlertManager(AAppMapTypeViewer aMapTypeViewer) {
		super(aMapTypeViewer.getHelper());
		fTypeViewer = aMapTypeViewer;
		initialize();
	}
 
	/**
	 * Perform initialization.
	 */
	private void initialize() {
		fDbHostToAlertsMap = new ConcurrentHashMap<String, java.util.List<Alert>>();
		fDbIdToDatabaseMap = new ConcurrentHashMap<String, Database>(); 
	}
	
	@Override
	public void stopAllQueries() {
		// Cached alerts and hosts are dropped once queries stop.
		super.stopAllQueries();
		
		if (fDbHostToAlertsMap != null) {
			fDbHostToAlertsMap.clear();
		}
		if (fDbIdToDatabaseMap != null) {
			fDbIdToDatabaseMap.clear();
		}
	}
	
	public void tearDown () {
		// After this the maps are null; the null checks in stopAllQueries and resetNodes let those
		// run again afterwards.
		stopAllQueries();
		if (fDbHostToAlertsMap != null) {
			fDbHostToAlertsMap = null;
		}
		if (fDbIdToDatabaseMap != null) {
			fDbIdToDatabaseMap = null;
		}
	}
	
	@Override
	public void setCatalystInactive() {
		super.setCatalystInactive();
		// Clears cached alerts and sets every alertable node back to None.
		resetNodes();
	}
	
	public void restartCatalystService() {
		// Marks the service active before redrawing from whatever the caches still hold.
		setCatalystActive();
		updateNodes();
	}
	
	public void resetNodes() {
		if (fDbHostToAlertsMap != null) {
			fDbHostToAlertsMap.clear();
		}
		if (fDbIdToDatabaseMap != null) {
			fDbIdToDatabaseMap.clear();
		}

		// Node attributes are changed only on the Swing event thread under the viewer lock. Nodes
		// are reset before the node map is cleared, so no node keeps a stale status.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (fTypeViewer.getLock()) {
					TSENode dbNode;

					for(String key: fTypeViewer.getAlertableDatabaseToNodeMap().keySet()) {
						dbNode = fTypeViewer.getAlertableDatabaseToNodeMap().get(key);
						dbNode.setAttribute("CatalystStatus",
								KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None);
					}
					fTypeViewer.getAlertableDatabaseToNodeMap().clear();
				}
			}
		});

	}
	
	/**
	 * Add a new alert to the cache.
	 *
	 * @param alert the alert to add
	 */
	public void addAlert(final Alert alert){
		ComputerSystem host = alert.getHost();
		String key = null;
		if (host instanceof Database) {
			Database dbHost = (Database) host;
			key = dbHost.getDatabaseId();
			
			if (key == null) {
				return;
			}
			// The lists are plain ArrayLists, so every read or change locks the list itself, as at
			// the synchronized blocks below.
			if (!fDbHostToAlertsMap.containsKey(key)) {
				java.util.List<Alert> list = new java.util.ArrayList<Alert>();
				list.add(alert);
				fDbHostToAlertsMap.put(key, list);
			} else {
				java.util.List<Alert> values = fDbHostToAlertsMap.get(key);
				synchronized (values) {
					// if list contains the alert remove and re-add to move
					// to the end for simplistic ordering
					if (values.contains(alert)) {
						values.remove(alert);
					}
					values.add(alert);
				}
			}
			updateNodes();
		}
	}
	
	/**
	 * Updates graph with node status based on subscription/alert status
	 */
	public synchronized void updateNodes() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (fTypeViewer.getLock()) {
					Alert.AlertSeverity alertStatus;

					for (String key: fTypeViewer.getAlertableDatabaseToNodeMap().keySet()) {
						TSENode dbNode = fTypeViewer.getAlertableDatabaseToNodeMap().get(key);
						// Every node is reset to None first, so nodes that lost their subscription
						// or have no status drop any stale value.
						dbNode.setAttribute("CatalystStatus",
									KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None);
						//check if subscribed and has alert
						if (hasSubscription(key)) {
							alertStatus = getDbStatus(key);
							if (alertStatus != null) {
								// Stores the ordinal, so the order of the AlertSeverity constants
								// decides what the node draws.
								dbNode.setAttribute("CatalystStatus", alertStatus.ordinal());
							}
						}
					}

					//Update the alert tables if open
					if (fTypeViewer.isLocationsTableDisplayed()) {
						TSEObject obj = fTypeViewer.getTablePanel().getMapObjectLastDisplayedInTable();
						if (obj != null && obj instanceof TSENode) {
							Object mapNode = obj.getUserObject();
							if (mapNode != null && mapNode instanceof DatabaseVertex) {
								DatabaseVertex dbNode = (DatabaseVertex) mapNode;
								String key = dbNode.getDbUrl(); 
								if (hasSubscription(key)) {
									java.util.List<Alert> alerts = getAlerts(key);
									fTypeViewer.updateAlertsTableModel(alerts);
								}
							}
						}
					}

					// update the graph
					fTypeViewer.getCanvas().drawGraph();
					fTypeViewer.getCanvas().fastRepaint();
				}
			}});
	}

	/**
	 * Clears an alert from the cache
	 *
	 * @param alert the alert to clear
	 */
	public void clearAlert(Alert alert) {
		ComputerSystem host = alert.getHost();
		String key = null;
		if (host instanceof Database) {
			Database dbHost = (Database) host;
			key = dbHost.getDatabaseId();
			if (key != null && fDbHostToAlertsMap.containsKey(key)) {
				java.util.List<Alert> values = fDbHostToAlertsMap.get(key);
				synchronized (values) {
					if (values.size() > 0) {
						boolean isRemoved = values.remove(alert);
						if (fLog.isDebugEnabled()) {
							if(isRemoved) {
								fLog.debug("Alert Cleared with MdrElementId: "+alert.getMdrElementId());
							} else {
								fLog.debug("Unable to clear Alert with MdrElementId: "+alert.getMdrElementId());
							}
						
						}
					}
				}
				// Redraws even when the alert was not in the list.
				updateNodes();
			}
		}
	}
	
	/**
	 * Gets the full list of unique database alerts for a database URL.
	 * 
	 * @param dbUrl Database URL.
	 * 
	 * @return List of database alerts.
	 */
	public java.util.List<Alert> getAlerts(String dbUrl) {
		// A null key gives null, not an empty list. Otherwise the caller gets a copy taken under
		// the list lock, safe to iterate without holding it.
		if (dbUrl == null) {
			return null;
		}
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		java.util.List<Alert> values = fDbHostToAlertsMap.get(dbUrl);
		if (values != null) {
			synchronized(values) {
				if (values.size() > 0) {
					alerts.addAll(values);
				}
			}
		}
		return alerts;
	}

	/**
	 * Checks whether alerts are tracked for a database.
	 * 
	 * @param dbUrl Database key of interest.
	 * 
	 * @return <code>true</code> if an entry exists for the key.
	 */
	public boolean hasSubscription(String dbUrl) {
		if (dbUrl == null) {
			return false;
		}
		return fDbHostToAlertsMap.containsKey(dbUrl);
	}

	/**
	 * Determine the current alert status for a database url.
	 * 
	 * @param dbUrl Database url of interest
	 * 
	 * @return <code>Alert.AlertSeverity</code> of the highest current alert status
	 */
	public Alert.AlertSeverity getDbStatus(String dbUrl) {
		// Starts at -1 so the first alert with a known severity always wins; a later alert
		// replaces it only with a strictly higher ordinal. Example: ordinals 1, 3, 2 give the
		// severity with ordinal 3. Returns null when there is no subscription or no alert maps to
		// a severity, and NORMAL when subscribed with an empty list.
		int alertStatus = -1;
		Alert.AlertSeverity worstStatus = null, status;
		if (hasSubscription(dbUrl)) {
			java.util.List<Alert> alerts = getAlerts(dbUrl);
			if ((alerts == null) || alerts.isEmpty()) {
				alertStatus = Alert.AlertSeverity.NORMAL.ordinal();
				worstStatus = Alert.AlertSeverity.NORMAL;
			} else {
				for (Alert alert : alerts) {
					status = getAlertSeverity(alert.getSeverity());
					if (status != null && alertStatus < status.ordinal()) {
						alertStatus = status.ordinal();
						worstStatus = status;
					}
				}
			}
		}
		return worstStatus;
	}
	
	private Alert.AlertSeverity getAlertSeverity(String alertSeverity) {
		Alert.AlertSeverity alertStatus = Alert.AlertSeverity.getSeverity(alertSeverity);
		return alertStatus;
	 }
	
	public void createMapEntry(String databaseId) {
		if (databaseId == null) {
			return;
		}
		// Replaces any list already stored for this id, dropping its cached alerts. The node shows
		// UNKNOWN until updateNodes runs.
		fDbHostToAlertsMap.put(databaseId, new java.util.ArrayList<Alert>());
		setDbNodeStatus(databaseId, Alert.AlertSeverity.UNKNOWN);
	}
	
	/**
	 * Update target database node to the given status.
	 * 
	 * @param databaseId Database Id for clickable node.
	 * @param nodeStatus Status to show on the node.
	 */
	public void setDbNodeStatus(final String databaseId, final Alert.AlertSeverity nodeStatus) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (fTypeViewer.getLock()) {
					// The database may have no node on the map; the graph is still redrawn.
					TSENode dbNode = fTypeViewer.getAlertableDatabaseToNodeMap().get(databaseId);
					if (dbNode != null) {
						dbNode.setAttribute("CatalystStatus",
								nodeStatus.ordinal());
					}

					// update the graph
					fTypeViewer.getCanvas().drawGraph();
					fTypeViewer.getCanvas().fastRepaint();
				}
			}
		});
	}
	
	/**
	 * Adds database related information to map entry.
	 * 
	 * @param host Server instance <code>ComputerSystem</code>.
	 */
	public void addHost(ComputerSystem host) {
		if (host instanceof Database) {
			Database dbHost = (Database) host;
			if (dbHost.getDatabaseId() != null) {
				fDbIdToDatabaseMap.put(dbHost.getDatabaseId(), dbHost);
			}
		}
	}

	
	/**
	 * Format label including Database instance name and Alerts (Catalyst) for appmap node on second level.
	 *
	 * @param tooltipTitle Title used when no database instance name is known.
	 * @param alertString Alert text to show.
	 * @param databaseID Database id of the node.
	 * @param localizer Localizer for the name/value separator.
	 * @param isLive Whether the data is live.
	 * @return HTML tooltip text.
	 */
	public String getFormattedTooltipTextWithAlerts(String tooltipTitle, String alertString,
			String databaseID,
			IStringLocalizer localizer, boolean isLive) {
		// tooltipTitle must not be null; its doubled length is only a starting capacity.
		StringBuilder statusHtml = new StringBuilder (tooltipTitle.length()*2);
		StringBuilder alertHtml = new StringBuilder (tooltipTitle.length()*2);
		StringBuilder tooltipHtml = new StringBuilder (tooltipTitle.length()*2);
		
		String separator = localizer.IStringLocalizer_getLocalizedString(
				"FullAttributeNameValueSeparator"); //$NON-NLS-1$
		
		// The alert row is built only for live data with non-empty text. It reaches the output
		// only when the database id is found in fDbIdToDatabaseMap.
		if (alertString != null && !alertString.equals("") && isLive) {
			String alertLabel = Messages.getString("Map.Catalyst.Tooltip.AlertLabel");
			alertHtml.append("<tr><td align=left>&nbsp;");
			alertHtml.append("<b>");
			alertHtml.append(alertLabel);
			alertHtml.append(separator);
			alertHtml.append(alertString);
			alertHtml.append("</b>");
			alertHtml.append("</td></tr>");
		}
		
		statusHtml.append("<html>");
		if (!isLive) {
			statusHtml.append("<body bgcolor=\"Silver\">");
		} else {
			statusHtml.append("<body>");
		}
		if (databaseID != null) {
			if (fDbIdToDatabaseMap.containsKey(databaseID)) {
				Database dbHost = fDbIdToDatabaseMap.get(databaseID);
				String databaseName = dbHost.getDatabaseName();
				String databaseInstanceName = dbHost.getDBInstanceName();
				String dnsName = dbHost.getDnsName();

				// Falls back to tooltipTitle when the instance name is null or empty.
				statusHtml.append(ToolTipFactory.getFormattedMultilineTokenizedText((databaseInstanceName!=null && !databaseInstanceName.isEmpty() ? databaseInstanceName : tooltipTitle), "|:", true, true)); //$NON-NLS-1$
				statusHtml.append(":");
				
				statusHtml.append("<table cellspacing=0 cellpadding=0 width=\"100%\">");
				statusHtml.append(alertHtml.toString());
				if (databaseName != null && !databaseName.isEmpty()) {
					String dbNameLabel = Messages.getString("Map.Catalyst.Tooltip.DatabaseNameLabel");
					tooltipHtml.append("<tr><td align=left>&nbsp;");
					tooltipHtml.append("<b>");
					tooltipHtml.append(dbNameLabel);
					tooltipHtml.append(separator);
					tooltipHtml.append(databaseName);
					tooltipHtml.append("</b>");
					tooltipHtml.append("</td></tr>");
				}
				if (dnsName != null && !dnsName.isEmpty()) {
					String dnsNameLabel = Messages.getString("Map.Catalyst.Tooltip.DNSHostNameLabel");
					tooltipHtml.append("<tr><td align=left>&nbsp;");
					tooltipHtml.append("<b>");
					tooltipHtml.append(dnsNameLabel);
					tooltipHtml.append(separator);
					tooltipHtml.append(dnsName);
					tooltipHtml.append("</b>");
					tooltipHtml.append("</td></tr>");
				}
			}
		}
		statusHtml.append(tooltipHtml.toString());
		statusHtml.append("</table>");
		statusHtml.append("</body>");
		statusHtml.append("</html>");
		return statusHtml.toString();
	}
	
	@Override
	public AAppMapCatalystCallback newCallback() {
		return new AppMapCatalystAlertCallback(this, fHelper);
	}

	/**
	 * Displays the Banner indicating catalyst is NA.
	 *
	 * @param isBannerVisible whether the banner is shown.
	 * @param isTimeoutBanner whether the banner is the timeout banner.
	 */	
	public void setCatalystBannerVisible(final boolean isBannerVisible, final boolean isTimeoutBanner) {
		// Runs on the caller's thread, not through invokeLater.
		synchronized (fTypeViewer.getLock()) {
			fTypeViewer.setCatalystBannerVisible(isBannerVisible, isTimeoutBanner);
		}
	}
	
	@Override
	public void notifyCatalystDisconnect() {
		super.notifyCatalystDisconnect();
		setCatalystBannerVisible(true, false);
	}
	
	@Override
	public void notifyCatalystReconnect() {
		super.notifyCatalystReconnect();
		setCatalystBannerVisible(false, true);
		// After reconnecting, subscriptions are requested again so alerts flow back in.
		fTypeViewer.subscribeToDatabaseAlerts();
	}
	
	@Override
	public void notifyCatalystTimeout() {
		super.notifyCatalystTimeout();
		
		// If we're in the TIMEDOUT state still, show the banner, else just leave it alone
		if (getState() == ServiceState.TIMEDOUT) {
			setCatalystBannerVisible(true, true);
		}
	}
	
	@Override
	public void notifyDataReceived() {
		// Read before super.notifyDataReceived, which may change the state, so the TIMEDOUT to
		// ACTIVE transition can be detected.
		ServiceState oldState = getState();
		super.notifyDataReceived();
		
		// If we went from TIMEDOUT into ACTIVE mode, take down the banner
		if (oldState == ServiceState.TIMEDOUT && getState() == ServiceState.ACTIVE) {
			setCatalystBannerVisible(false, true);
		}
	}
}
