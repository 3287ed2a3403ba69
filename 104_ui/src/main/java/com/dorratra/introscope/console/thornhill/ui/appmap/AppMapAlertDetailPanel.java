/*
 * Shows alert details for the application-map object the user selects, inside a closable titled
 * panel. AppMapSelectionAction, handed out by getSelectionAction, reacts to drawing selection
 * changes by clearing the details or passing the event's object to setContextObject.
 * setContextObject wraps a node, edge or connector, asks the wrapper for its customer-experience
 * or health metric prefix, and hands the agent part to AlertDetailContentPanel. Resource
 * indicators clear the content instead. Closing the panel toggles the viewer's alert details.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails.AlertDetailContentPanel;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AWrappedTSMapObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapConnector;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapNode;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.swing.WilyCloseableTitledPanel;

import java.awt.BorderLayout;

public class AppMapAlertDetailPanel extends WilyCloseableTitledPanel implements KWilyUserInterfaceConstants {
	private static final long serialVersionUID = -144528087774654391L;

	private final AAppMapTypeViewer fTypeViewer; /* pointer to AppMap TypeViewer */
	private final TypeViewerHelper fHelper;
	private AlertDetailContentPanel fAlertDetailContentPanel;

	private AppMapSelectionAction fSelectionAction;
	
	public AppMapAlertDetailPanel(TypeViewerHelper helper, AAppMapTypeViewer typeViewer)
	{
		super(helper.getUserInterfaceServices().getGenericServices());
		fTypeViewer = typeViewer;
		fHelper = helper;
		this.fSelectionAction = new AppMapSelectionAction();
		this.init();
	}
	
	private void init()
	{		
		this.setPanelTitle(Messages.getString("AlertDetailContentPanel.Title")); //$NON-NLS-1$
		this.setCloseTooltip(Messages.getString("AlertDetailContentPanel.CloseTooltip")); //$NON-NLS-1$
		fAlertDetailContentPanel = new AlertDetailContentPanel(fHelper);
		this.add(fAlertDetailContentPanel, BorderLayout.CENTER);
	}
	
	public AppMapSelectionAction getSelectionAction() {
		return fSelectionAction;
	}

	
	public void tearDown()
	{
		fAlertDetailContentPanel.tearDown();
	}
	
	public void setHistoricalRange(HistoricalQueryRange histRange)
	{
		fAlertDetailContentPanel.setHistoricalRange(histRange);
	}
	
	private MetricPrefix getMetricPrefixForMapObject(TSEObject contextObject)
	{
		AWrappedTSMapObject selectedNode = null;
		// The wrapper is picked by drawing-object type; any other TSEObject yields null and hence
		// no prefix.
		if (contextObject instanceof TSENode)
			selectedNode = new WrappedTSMapNode(fTypeViewer,(TSENode)contextObject);
		else if (contextObject instanceof TSEEdge)
			selectedNode = new WrappedTSMapEdge(fTypeViewer,(TSEEdge)contextObject);
		else if (contextObject instanceof TSEConnector)
			selectedNode = new WrappedTSMapConnector(fTypeViewer,(TSEConnector)contextObject);
		if (selectedNode == null)
			return null;

		try {
			// Customer-experience indicator nodes use their TESS metric prefix; every other object
			// uses its health metric prefix.
			if (selectedNode.isCustomerExperienceIndicatorNode())
				return selectedNode.IWrappedTSMapObject_getCENodeTESSMetricPrefix();
			else
				return selectedNode.IWrappedTSMapObject_getHealthNodeMetricPrefix();
		} catch (BadlyFormedNameException e) {

			// A badly formed name is logged as an error with the object's name; the null return
			// makes setContextObject log at debug level and leave the current content unchanged.
			fHelper.getFeedback().error(Messages.getString("MapObjectContextualMenuProvider.Log_EditAlertMetricPrefixError", selectedNode.getName())); //$NON-NLS-1$
			return null;
		}
	}
	
	public void setContextObject(TSEObject contextObject)
	{
		if (contextObject == null)
			fAlertDetailContentPanel.setContent(null);
		else 
		{
			MetricPrefix metricPrefix = getMetricPrefixForMapObject(contextObject);
			if (metricPrefix != null)
			{
				// Check if this node is a ResourceIndicator, if so set contents to null so that AlertDetailPanel
				// is not updated with a single-metric alert for this node.
				Boolean selectedNodeIsResourceIndicator = (Boolean) ((TSAttributedObject) contextObject)
						.getAttributeValue("ResourceIndicatorSelected");
				// A missing attribute counts as false, so the object's alerts are shown.
				if (selectedNodeIsResourceIndicator != null && selectedNodeIsResourceIndicator) {
					fAlertDetailContentPanel.setContent(null);
				} else {
					fAlertDetailContentPanel.setContent(metricPrefix.getAgentMetricPrefix());
				}
			}
			else {
				fHelper.getFeedback().debug(Messages.getString("MapObjectContextualMenuProvider.Log_EditAlertMetricPrefixError")); //$NON-NLS-1$
			}
		}
		
	}
	
	
	private class AppMapSelectionAction extends TSEAnyChangeCoalescingAdapter {

		private static final long serialVersionUID = -8236746469243398710L;

		@Override
		public void selectionChanged(TSESelectionChangeEventData eventData) {

			// When this flag is set, the content is cleared only if no nodes, connectors or edges
			// remain selected and otherwise stays as it is; in the other branch the event's source
			// object becomes the context.
			if (eventData.wasSelected()) {

				if (fTypeViewer.getCanvas().getGraphManager().selectedNodes().size() == 0
						&& fTypeViewer.getCanvas().getGraphManager().selectedConnectors().size() == 0
						&& fTypeViewer.getCanvas().getGraphManager().selectedEdges(true).size() == 0) {

					setContextObject(null);
				}
			} else {

				TSEObject contextObject = (TSEObject) eventData.getSource();
				setContextObject(contextObject);
			}
		}
	}
	
	/* (non-Javadoc) 
	 * @see com.dorratra.ui.swing.WilyCloseableTitledPanel#close()
	 */
	public void close() {
		// Closing is delegated to the viewer, which owns whether alert details are shown.
		fTypeViewer.toggleAlertDetails();
	}
}
