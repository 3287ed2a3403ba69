package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.EJBClientVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.appmap.common.graph.WebServiceVertex;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.ACustomBackendFamilyVertex;

/**
 * Wraps an edge in the app map. The health path and the business and application checks all come
 * from the edge's BlamePointEdge and its tail vertex.
 */
public class WrappedTSMapEdge extends AWrappedTSMapObject {
	private TSEEdge fMapEdge;

	/**
	 * Create a wrapped edge from a TS Edge
	 * 
	 * @param map     the map where the Edge is displayed to the user
	 * @param mapEdge the wrapped edge
	 */
	public WrappedTSMapEdge(AAppMapTypeViewer map, TSEEdge mapEdge) {
		fMap = map;
		fMapEdge = mapEdge;
		fTreePath = "";
		fHealthPath = "";

		// Get path appropriate for health metrics
		if (fMapEdge != null && fMapEdge.getUserObject() instanceof BlamePointEdge) {
			BlamePointEdge blamePointEdge = (BlamePointEdge) fMapEdge.getUserObject();
			if (blamePointEdge != null && blamePointEdge.getAggregatedMetricPath() != null) {
				fHealthPath = deregexPath(blamePointEdge.getAggregatedMetricPath().toString());
			} else {
				// With no aggregated path, only a web service tail builds a health path; for any
				// other tail it stays empty.
				ABlamePointVertex source = blamePointEdge.getTailVertex();


				if ( source instanceof WebServiceVertex )
				{
					// For owner "OrderApp" and family "WS", this gives "By
					// Frontend|OrderApp|Backend Calls|WS".
					fHealthPath = (new StringBuilder().append( kAppRootName + "|" ).append( getOwnerName(source) )
									.append( "|" ).append( kBackendName ).append( "|" ).append( getBackendFamilyName( source ))).toString();

				}
			}
		}
	}

	/**
	 * Returns the first label line, trimmed, for web service and EJB client vertices, and the
	 * whole label for custom backend family vertices. Any other vertex gets "".
	 */
	protected String getOwnerName ( ABlamePointVertex vertex )
	{
		String result = "";

		if ( vertex instanceof WebServiceVertex) {
			String[] labelArray = ((WebServiceVertex)vertex).getLabel().split( "\\n" );

			// A label made only of line breaks splits to an empty array, which leaves the result
			// "".
			if ( labelArray.length >= 1 )
			{
				result =  labelArray[0].trim();
			}
		} else if ( vertex instanceof EJBClientVertex){
			String[] labelArray = ((EJBClientVertex)vertex).getLabel().split( "\\n" );

			if ( labelArray.length >= 1 )
			{
				result =  labelArray[0].trim();
			}
		} else if ( vertex instanceof ACustomBackendFamilyVertex)
		{
			result = ((ACustomBackendFamilyVertex)vertex).getLabel();
		}

		return result;
	}

	/**
	 * Returns "" for a vertex that is not a backend family vertex, which leaves the last segment
	 * of the built path empty.
	 */
	private String getBackendFamilyName(ABlamePointVertex vertex) {
		if(vertex instanceof IBackendFamilyVertex)
		{
			return ((IBackendFamilyVertex) vertex).getFamilyName();
		}

		return "";
	}

	public String getName() {
		return fMapEdge.getTagString().trim();
	}

	public TSEObject getObject() {
		return fMapEdge;
	}

	/**
	 * Set selected in map.
	 */
	public void setSelectedInMap() {
		fMap.getCanvas().deselectAll(false);

		fMapEdge.setSelected(true);
		updateMapHighlighting();
	}

	@Override
	public boolean isApplicationObject() {
		// The tail vertex decides this: the edge counts as an application object only when it
		// leaves an ApplicationVertex.
		Object userObject = fMapEdge.getUserObject();

		if (userObject instanceof BlamePointEdge) {
			BlamePointEdge edge = (BlamePointEdge) userObject;
			ABlamePointVertex sourceVertex = edge.getTailVertex();

			if (sourceVertex instanceof ApplicationVertex) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isBusinessObject() {
		Object userObject = fMapEdge.getUserObject();

		if (userObject instanceof BlamePointEdge) {
			BlamePointEdge edge = (BlamePointEdge) userObject;
			ABlamePointVertex sourceVertex = edge.getTailVertex();

			if (sourceVertex instanceof BusinessTransactionVertex) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Should the popup menu have "Show Location" menu option
	 * 
	 * @return true for all cases except fork tine and Business
	 */
	public boolean shouldIncludeShowLocMenuOption() {
		if (isForkTine() || isBusinessObject()) {
			return false;
		}

		return true;
	}

	/**
	 * Should the popup menu have "Show Dependencies, Including Java" menu option
	 * 
	 * @return false always
	 */
	public boolean shouldIncludeShowAllDepMenuOption() {
		return false;
	}

	/**
	 * Should the popup menu have "Select this object in the map" menu option
	 * 
	 * @return false always
	 */
	public boolean shouldIncludeDisplayMapMenuOption() {
		return false;
	}

	/**
	 * Should the popup menu have "View Health" menu option
	 * 
	 * @return false for fork tines
	 */
	public boolean shouldIncludeViewHealthMenuOption() {
		if (isForkTine()) {
			return false;
		}

		return true;
	}

	/**
	 * Should the popup menu have "Show Alert Details" menu option
	 * 
	 * @return true always
	 */
	public boolean shouldIncludeShowAlertDetailsMenuOption() {
		return true;
	}

	/**
	 * Should the popup menu have "Edit Alert" menu option
	 * 
	 * @return true always
	 */
	public boolean shouldIncludeEditAlertMenuOption() {
		return true;
	}

	/**
	 * An edge is a fork tine when its source node holds a backend family vertex; such edges drop
	 * the location and health menu entries. The source node must be a TSENode, or the cast fails.
	 */
	private boolean isForkTine() {

		TSENode node = (TSENode) fMapEdge.getSourceNode();
		if (node.getUserObject() != null && node.getUserObject() instanceof IBackendFamilyVertex) {
			return true;
		}

		return false;
	}

	/**
	 * Should the popup menu have "Show DB Alerts" menu option
	 * 
	 * @return false always
	 */
	public boolean shouldIncludeShowDbAlertsMenuOption() {
		return false;
	}

	/**
	 * Should the popup menu have "Show Resources" menu option
	 * 
	 * @return false always
	 */
	public boolean shouldIncludeShowResourcesMenuOption() {
		return false;
	}
}
