/*
 * Table model listing alerts that may be deleted as unused. Construction loads every map entity
 * alert: inactive ones become rows with the disabled status at once. Active ones are grouped by
 * the part of their full name before the first colon, and one state listener is subscribed per
 * group. A listener appends an unknown-status row for its alert when a reported state equals the
 * unknown code. fStringToAlertMap ties each listed display name to its alert so the dialog can
 * delete by name, and removeListenerSubscriptions must be called to end the subscriptions.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.manager.application.MapEntityAlertTimeRange;
import com.dorratra.introscope.console.thornhill.manager.application.TriageMapAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DeleteUnusedAlertsTableDataModel extends AbstractTableModel
{
	private static final long serialVersionUID = -7898823898705909165L;
	private static String[] fColumnNames = new String[]{Messages.getString("DeleteUnusedAlerts.Column.StatusLabel"), //$NON-NLS-1$
			Messages.getString("DeleteUnusedAlerts.Column.AlertNameLabel")}; //$NON-NLS-1$
	private final static Class<?>[] fColumnClasses = new Class<?>[]{UnusedAlertStatusType.class,String.class};
	/**
	 * Rows in insertion order: disabled rows from the constructor, then unknown rows appended on
	 * the event thread.
	 */
	private ArrayList<UnusedAlertTableRow> fAlertsData = new ArrayList<UnusedAlertTableRow>();
	/**
	 * Maps a display name to its alert. In the constructor a repeated name overwrites the earlier
	 * alert while both rows stay listed; the listener instead skips names already present.
	 */
	private Map<String,ThornhillMapEntityAlert> fStringToAlertMap = new HashMap<String,ThornhillMapEntityAlert>();
	
	/**
	 * Keyed by root metric path, so each path has at most one listener.
	 */
	private Map<String,AlertStateListener> fActiveAlertListeners = new HashMap<String,AlertStateListener>();
	private TriageMapAlertManager fTriageMapAlertManager;
	private MapEntityAlertManager fEntityAlertManager;
	private IUserInterfaceServices fUIServices;
	private ImageBroker fImageBroker;
	
	public DeleteUnusedAlertsTableDataModel(IUserInterfaceServices pUIServices)
	{
		fUIServices = pUIServices;
		fTriageMapAlertManager = fUIServices.getAllManagersHandle().getAppMapAlertManager();
		fEntityAlertManager = fUIServices.getAllManagersHandle().getMapEntityAlertManager();
		ArrayList<ThornhillMapEntityAlert> entityAlertsToSubscribe = new ArrayList<ThornhillMapEntityAlert>();
		fImageBroker = pUIServices.getGenericServices().IGenericServices_getImageBroker();
		
		try 
		{
			ArrayList<ThornhillMapEntityAlert> allEntityAlerts = fEntityAlertManager.findAllAlerts();
			
			for(ThornhillMapEntityAlert alert : allEntityAlerts)
			{
				if(!alert.isEffectivelyActive())
				{
					UnusedAlertStatusType statusType = new UnusedAlertStatusType(fImageBroker, UnusedAlertStatusType.kAlertDisabled);
					String displayName = alert.getDisplayName();
					UnusedAlertTableRow tableRow = new UnusedAlertTableRow(statusType, displayName);
					
					fAlertsData.add(tableRow);
					fStringToAlertMap.put(displayName, alert);
				}
				else
				{
					entityAlertsToSubscribe.add(alert);
				}
			}
			
			Iterator<ThornhillMapEntityAlert> activeAlertsIterator = entityAlertsToSubscribe.iterator();
			while(activeAlertsIterator.hasNext())
			{
				ThornhillMapEntityAlert currActiveAlert = activeAlertsIterator.next();
				String rootMetricPath = currActiveAlert.getFullName();
				// The root path is everything before the first colon, so "X:Y" gives "X". The full
				// name is expected to contain a colon.
				rootMetricPath = rootMetricPath.substring(0, rootMetricPath.indexOf(':'));
				// Only the first active alert under a root path gets a listener, and later alerts
				// with the same path are not watched by a listener of their own.
				if(fActiveAlertListeners.get(rootMetricPath) == null)
				{
					try
					{
						AlertStateListener alertStateListener = new AlertStateListener(currActiveAlert);
						// The listener is stored only after a successful subscription. If the path
						// is badly formed, the error is reported and the next alert with the same
						// path tries again.
						fTriageMapAlertManager.subscribeTriageMapAlert(AgentMetricPrefix.getAgentMetricPrefix(rootMetricPath), HistoricalQueryRange.getLast8Minutes(), alertStateListener);
						fActiveAlertListeners.put(rootMetricPath, alertStateListener);
					}
					catch (BadlyFormedNameException e)
					{
						pUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(e);
					}
				}
			}
		}
		catch (ConstructNotFoundException e) 
		{
			pUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(e);
		}
	}

	/**
	 * Returns false only when the alert is found, its name is not listed, and it is effectively
	 * active. A missing alert or a lookup failure yields true.
	 */
	public boolean isAlertCurrentlyUnused(AESETriageMapAlertID alertID)
	{
		try
		{
			ThornhillMapEntityAlert entityAlert = fEntityAlertManager.findEntityAlertByID(alertID);
			if(entityAlert != null)
			{
				if(!fStringToAlertMap.containsKey(entityAlert.getDisplayName()) && entityAlert.isEffectivelyActive())
				{
						return false;
				}
			}
		}
		catch (ConstructNotFoundException e) 
		{
			fUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(e);
		}
		return true;
	}
	
	/**
	 * Tears down every listener and clears the map, so a second call does nothing more.
	 */
	public void removeListenerSubscriptions()
	{
		Iterator<AlertStateListener> listenersIterator = fActiveAlertListeners.values().iterator();
		while(listenersIterator.hasNext())
		{
			AlertStateListener currListener = listenersIterator.next();
			currListener.tearDown();
		}
		fActiveAlertListeners.clear();
	}
	
	public int getRowCount() 
	{
		return fAlertsData.size();
	}
	
	public int getColumnCount() 
	{
		return fColumnNames.length;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// An index past the end returns null instead of throwing.
		if(rowIndex >= fAlertsData.size())
		{
			return null;
		}
		
		UnusedAlertTableRow dataRow = fAlertsData.get(rowIndex);
		return dataRow.getData(columnIndex);
	}
	
	public String getColumnName(int columnIndex) 
	{
		return fColumnNames[columnIndex];
	}
	
	public Class<?> getColumnClass(int columnIndex)
	{
		return fColumnClasses[columnIndex];
	}
	
	/**
	 * Returns null for a name that is not listed.
	 */
	public ThornhillMapEntityAlert getAlert(String alertLabel)
	{
		return fStringToAlertMap.get(alertLabel);
	}
	
	private class AlertStateListener extends ATriageMapAlertStateListener
	{
		ThornhillMapEntityAlert fAlert = null;
		
		public AlertStateListener(ThornhillMapEntityAlert pSubscribeAlert)
		{
			fAlert = pSubscribeAlert;
		}
		
		/**
		 * The first report of the unknown state appends a row; later reports for a listed
		 * display name add none.
		 */
		public void alertStateChanged(Map<MapEntityAlertTimeRange, Integer> pAlertState)
		{
			if(fAlert == null)
				return;
			
			Set<MapEntityAlertTimeRange> alertTimeRanges = pAlertState.keySet();
			Iterator<MapEntityAlertTimeRange> timeRangeIterator = alertTimeRanges.iterator();
			while(timeRangeIterator.hasNext())
			{
				MapEntityAlertTimeRange currRange = timeRangeIterator.next();
				Integer currState = pAlertState.get(currRange);
				// Checks every time range in the report. Any range whose state equals the unknown
				// code qualifies the alert for a row.
				if(currState.intValue() == UnusedAlertStatusType.kAlertUnknown)
				{
					UnusedAlertStatusType statusType = new UnusedAlertStatusType(fImageBroker, UnusedAlertStatusType.kAlertUnknown);
					String displayName = fAlert.getDisplayName();
					final UnusedAlertTableRow tableRow = new UnusedAlertTableRow(statusType, displayName);
						
					// The first alert stored under a display name is kept, and a listed name gets no
					// further row.
					if(fStringToAlertMap.get(displayName) != null)
					{
						continue;
					}
					fStringToAlertMap.put(displayName, fAlert);
					// The row list is changed and the insert event fired on the event thread. The
					// new row is the last one, so with three earlier rows the event covers index
					// 3.
					SwingUtilities.invokeLater(new Runnable(){
						public void run()
						{
							fAlertsData.add(tableRow);	
							DeleteUnusedAlertsTableDataModel.this.fireTableRowsInserted(fAlertsData.size()-1,fAlertsData.size()-1);
						}
					});
				}
			}
		}
	}
}
