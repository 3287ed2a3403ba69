package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;

/**
 * Wraps a connector in the app map. Its health path comes from an attached BlamePointEdge,
 * stripped of regex parts, and otherwise stays empty. The tree path always stays empty.
 */
public class WrappedTSMapConnector extends AWrappedTSMapObject {

	private TSEConnector fMapConnector;

	/**
	 * Create a wrapped connector from a TS connector
	 * 
	 * @param map
	 *            the map where the connector is displayed to the user
	 * @param mapConnector
	 *            the wrapped connector
	 */
	public WrappedTSMapConnector(AAppMapTypeViewer map, TSEConnector mapConnector) {
		fMap = map;
		fMapConnector = mapConnector;
		fTreePath = "";
		fHealthPath = "";

    // Get path appropriate for health metrics
    if ( mapConnector != null && fMapConnector.getUserObject() instanceof BlamePointEdge )
    {
      BlamePointEdge blamePointEdge = ( BlamePointEdge )fMapConnector.getUserObject();
      if ( blamePointEdge != null && blamePointEdge.getAggregatedMetricPath () != null )
      {
        fHealthPath = deregexPath ( blamePointEdge.getAggregatedMetricPath ().toString() );
      }
    }
	}

	public String getName() {
		return fMapConnector.getTagString().trim();
	}

	public TSEObject getObject() {
		return fMapConnector;
	}

	/**
	 * Set selected in map.
	 */
	public void setSelectedInMap() {
		// Clears every other selection first so only this connector ends up selected, then
		// refreshes the highlighting.
		fMap.getCanvas().deselectAll(false);
		fMapConnector.setSelected(true);
		updateMapHighlighting();
	}

	/**
	 * A connector always offers the location, health and alert entries, and never dependencies,
	 * map display, DB alerts or resources.
	 */
	public boolean shouldIncludeShowLocMenuOption() {
		return true;
	}
	
	public boolean shouldIncludeShowAllDepMenuOption() {
		return false;
	}

	public boolean shouldIncludeDisplayMapMenuOption() {
		return false;
	}

	public boolean shouldIncludeViewHealthMenuOption() {
		return true;
	}

	public boolean shouldIncludeShowAlertDetailsMenuOption() {
		return true;
	}

	public boolean shouldIncludeEditAlertMenuOption() {
		return true;
	}
	
	/**
	 * Should the popup menu have "Show DB Alerts" menu option
	 * @return false always
	 */
	public boolean shouldIncludeShowDbAlertsMenuOption() {
		return false;
	}

	/**
	 * Should the popup menu have "Show Resources" menu option
	 * @return false always
	 */
	public boolean shouldIncludeShowResourcesMenuOption() {
		return false;
	}

}
