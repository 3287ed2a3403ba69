/*
 * Collects alert changes per host name and turns them into location-map data-model events. Each
 * alertAdded, alertCleared, alertUpdated or knownStatusChanged call first fetches or creates the
 * host's AlertTracker through getAlertTracker, then records into it. getDataModelEvents later
 * emits one INFRASTRUCTURE event per recorded host, carrying the three id arrays. Recording must
 * come before the events call, and the events call leaves the recorded state in place, so a second
 * call reports the same ids again.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostAlertTracker
{
	/**
	 * Keyed by the exact host name string, so names that differ only in case get separate
	 * trackers.
	 */
	private final HashMap<String, AlertTracker> alertsByHost = new HashMap<String, HostAlertTracker.AlertTracker>();

	private static class AlertTracker
	{
		/**
		 * The lists keep arrival order and duplicates, so the same id added twice appears twice in
		 * the event.
		 */
		private final ArrayList<String> alertsAdded = new ArrayList<String>();
		private final ArrayList<String> alertsCleared = new ArrayList<String>();
		private final ArrayList<String> alertsUpdated = new ArrayList<String>();
		private boolean knownStatusChanged = false;

		String[] getAlertsAdded()
		{
			return alertsAdded.toArray(new String[alertsAdded.size()]);
		}

		String[] getAlertsCleared()
		{
			return alertsCleared.toArray(new String[alertsCleared.size()]);
		}

		String[] getAlertsUpdated()
		{
			return alertsUpdated.toArray(new String[alertsUpdated.size()]);
		}
	}

	private AlertTracker getAlertTracker(String hostName)
	{
		AlertTracker at = alertsByHost.get(hostName);

		if (at == null)
		{
			// No previous alert events for this host
			// Create an AlertTracker for it
			at = new AlertTracker();
			alertsByHost.put(hostName, at);
		}

		return at;
	}

	public void alertAdded(String hostName, String alertId)
	{
		AlertTracker at = getAlertTracker(hostName);
		at.alertsAdded.add(alertId);
	}

	public void alertCleared(String hostName, String alertId)
	{
		AlertTracker at = getAlertTracker(hostName);
		at.alertsCleared.add(alertId);
	}

	public void alertUpdated(String hostName, String alertId)
	{
		AlertTracker at = getAlertTracker(hostName);
		at.alertsUpdated.add(alertId);
	}

	public void knownStatusChanged(String hostName)
	{
		AlertTracker at = getAlertTracker(hostName);
		at.knownStatusChanged = true;
	}

	public LocMapDataModelEvent[] getDataModelEvents()
	{
		ArrayList<LocMapDataModelEvent> events = new ArrayList<LocMapDataModelEvent>();

		// Iteration follows HashMap order, so the order of events across hosts is unspecified. A
		// host touched only by knownStatusChanged still yields an event with three empty arrays.
		for (Map.Entry<String, AlertTracker> entry : alertsByHost.entrySet())
		{
			String hostName = entry.getKey();
			AlertTracker at = entry.getValue();

			LocMapDataModelEvent ev = new LocMapDataModelEvent(LocMapDataModelEvent.EventType.INFRASTRUCTURE, hostName, at.getAlertsAdded(), at.getAlertsCleared(), at.getAlertsUpdated());

			events.add(ev);
		}

		return events.toArray(new LocMapDataModelEvent[events.size()]);
	}
}
