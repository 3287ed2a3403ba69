/*
 * Handles a left click on an application map made with the selection tool, in two stages. First
 * the clicked node, edge or connector is wrapped. If the wrapper offers a location, DB alert or
 * resource option, the click opens the locations table for it or clears the table's context. Next,
 * when the map's selected item is a business process or transaction and the click hit a node
 * carrying a BusinessTransactionVertex, the click jumps to that vertex's business service. The
 * wrapper is kept in a field and replaced on every qualifying click.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.tool.TSTool;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AWrappedTSMapObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapConnector;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapNode;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricPrefix;

import java.text.MessageFormat;

/** 
 * Shows the locations table or jumps to the business service of the 
 * object left-clicked with the selection tool
 * 
 */
public class MapLeftclickActionProvider implements ITSLeftclickActionProvider
{
	private AAppMapTypeViewer fMap;
	private AWrappedTSMapObject fMapObject;

	public MapLeftclickActionProvider (AAppMapTypeViewer map)
	{
		this.fMap = map;
	}
	
	public void ITSLeftclickActionProvider_doAction (TSEObject clickedTSObject)
	{
		TSTool activeTool = fMap.getCanvas().getToolManager().getActiveTool();
		if (clickedTSObject != null &&
				activeTool instanceof SelectionTool)
		{			
			/* Get appropriate AWrappedTSMapObject depending on 
				provided object type*/
			if (clickedTSObject instanceof TSENode)
			{
				fMapObject = new WrappedTSMapNode (fMap, (TSENode) clickedTSObject);
			}
			else if (clickedTSObject instanceof TSEEdge)
			{
				fMapObject = new WrappedTSMapEdge (fMap, (TSEEdge) clickedTSObject);
			}
			else if (clickedTSObject instanceof TSEConnector)
			{
				fMapObject = new WrappedTSMapConnector (fMap, (TSEConnector) clickedTSObject);
			}
			else
			{
				// Any other object type ends the click here and skips the business service jump as
				// well.
				return;
			}
			
			// Only objects offering location, DB alert or resource options use the locations table
			if ( fMapObject.shouldIncludeShowLocMenuOption() ||
					 fMapObject.shouldIncludeShowDbAlertsMenuOption() ||
					 fMapObject.shouldIncludeShowResourcesMenuOption() )
			{
				// When the object's CEIndicatorClicked attribute is true, the method returns here,
				// so neither the table nor the business service jump is handled.
				Boolean ceIndicatorClicked = (Boolean) ((TSAttributedObject)clickedTSObject).getAttributeValue ("CEIndicatorClicked");
				if (ceIndicatorClicked != null && ceIndicatorClicked)
					return;

				TSEObject mapObject = fMapObject.getObject();
				Boolean hasMetrics = false;
				// determine if the current selected object has some data to show in the PhysicalTable  
				hasMetrics = mapObject.getTooltipText() != null && !mapObject.getTooltipText().equals("");
				
				// The table opens only for an object not already shown in it that has a non-empty
				// tooltip, and the context is set before the toggle.
				if (!fMap.isTableAlreadyDisplayedForObject (mapObject) && hasMetrics)
				{
					fMap.setPhysicalTableContext (clickedTSObject);
					fMap.toggleLocationsTable();
				}
				else if (fMap.isTableAlreadyDisplayedForObject (mapObject))
				{
					// For an object already shown in the table, a true CEIndicatorSelected
					// attribute clears the table context; otherwise nothing changes.
					Boolean isCESelected = (Boolean) ((TSAttributedObject)mapObject).getAttributeValue ("CEIndicatorSelected");
					if (isCESelected != null && isCESelected)
						fMap.setPhysicalTableContext (null);
				}
			}
			// get the map node object
			if ( (fMap.getSelectedItem() instanceof ThornhillBusinessProcess ||
					fMap.getSelectedItem() instanceof ThornhillBusinessTransaction) &&
					clickedTSObject instanceof TSENode)
			{
				Object nodeObject = ((TSENode)clickedTSObject).getUserObject();
				if (nodeObject != null &&
						nodeObject instanceof BusinessTransactionVertex)
				{
		        String jumpTarget = "";
		        try
		        {
		        		BusinessTransactionVertex btVertex = ( (BusinessTransactionVertex) nodeObject);
		        		String btPath = btVertex.getMetricPath().getMetricPath();
		        		btPath = btPath.replaceAll("\\\\\\|", "|");   // change     My\\|Path   to   My|Path
		        		btPath = btPath.replaceFirst("(.+?)[\\|]", "");  // drop the first token (e.g.,  'APP-NAME|')
		        		if (btPath.endsWith ("(.*)"))  // truncate a trailing '(.*)' part
		        			btPath = btPath.substring (0, btPath.length()-4);
	              // For example, a path App|Svc|Orders(.*) becomes Svc|Orders(.*), then
	              // Svc|Orders, giving By Business Service|Svc|Orders under the map's business
	              // agent.
	              String pathString = "By Business Service|"+btPath;
	              MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix (fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix (pathString));
		        		jumpTarget = metricPrefix.toString();
						
		        		// An invalid link is skipped silently; only an exception, such as one from
		        		// building the prefix, produces the info message.
		        		boolean isHyperlinkValid = HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), metricPrefix);
			        		if (isHyperlinkValid)  // don't even attempt to jump if the hyperlink isn't valid
			        			HyperlinkHelper.jumpToHyperlink (fMap.getHelper(), metricPrefix);
		        }
		        catch (Exception ex)
		        {
						// jumpTarget is still empty if the failure came before the prefix was
						// built, and the node's tag text names the clicked object.
						fMap.getHelper().getFeedback().info (MessageFormat.format(Messages.getString("MapLeftclickActionProvider.DoubleclickInfoMessage"),
								((TSENode)clickedTSObject).getTagString().trim(), jumpTarget));
						if ( fMap.getHelper().getFeedback().isDebugEnabled())
							fMap.getHelper().getFeedback().debug(ex.getMessage(), ex); 
		        }
				}
			}
		}
	}
}
