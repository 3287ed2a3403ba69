/*
 * Builds a graph component from a document element. It resolves the metric specifier, creates a
 * drawing editor and a preview view that are linked to each other, and asks GraphHelper for a live
 * or historical figure. It then adds an optional centered title above the view. The view and
 * figure go back in a GraphTreeNode, the view is registered with the owning TypeViewerBuilder, and
 * a closeable registered with the helper tears the editor and view down on reload.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingViewGraph;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.KMetricViewerConstants;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * This class implements a data-driven type view component builder.
 * 
 */
public class GraphBuilder extends AComponentBuilder 
	implements KMetricViewerConstants {

	/* the typeviewbuilder that created this object */
	protected TypeViewerBuilder fBuilder;
	
	

	/**
	 * Subclasses pass their own type name here; the builder is kept so created viewers can be
	 * registered with it.
	 */
	public GraphBuilder(String type, TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder) {
		super (type, helper, historicalRange, prefix, item);
		fBuilder = builder; 
	}
	
	
	/**
	 * 
	 * @param helper - the helper provides the services to draw the graph
	 * @param historicalRange - if in historical mode 
	 * @param prefix - tells us what metric to get data for and draw
	 * @param item - configuration node that holds layout instructions 
	 */
	public GraphBuilder(TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder) {
		this ("Graph", helper, historicalRange, prefix, item, builder);  //$NON-NLS-1$
	}

	@Override
	public TypeViewTreeNode createComponent (Element element) throws BadDocumentException {
		
		GraphTreeNode viewNode = null; 
		
		// the cleanup closeable shares this lock, so teardown cannot run while the graph is being built
				
		final Object lock = new Object (); 
		synchronized (lock) {

		
			// The specifier, read from the element, picks the metric whose data the figure shows.
			IMetricSpecifier spec = getMetricSpecifier (element); 
						
			String title = XMLAssistant.getLocalizedString (element, "Title"); 
			// An empty or absent title means no label is added and no accessible name is set on
			// the figure.
			boolean showTitle = (title != null && !title.isEmpty());
			
			String toolTip = XMLAssistant.getLocalizedString (element, "ToolTip");
				
			
			
			// The editor and view need each other: the view is built with the editor, and then the
			// editor is pointed back at the view, so both must exist before either is used.
			final FigureInteractionDrawingEditor figureInteractionDrawingEditor = new FigureInteractionDrawingEditor(getHelper().getGenericServices());
			final ThornhillPreviewDrawingViewGraph thornhillPreviewDrawingView = new ThornhillPreviewDrawingViewGraph(getHelper().getGenericServices(), getHelper().getUserInterfaceServices ().getThornhillUserInterface(), figureInteractionDrawingEditor);
			figureInteractionDrawingEditor.setView(thornhillPreviewDrawingView);		
			
			JComponent c = null; 
			
			AMetricViewerFigure figure = null;
			if (getHelper() != null) {
				IModuleFeedbackChannel feedback = getHelper().getFeedback();  
			
				// when we reload content into the view, we need to clean up the drawing view
				// and the drawing editor. Closeable is an existing util class to accomplish this.
                ICloseable cleanupCloseable =  new ICloseable() {
                    public void close() {
						
						synchronized (lock) {
							figureInteractionDrawingEditor.teardown();
							thornhillPreviewDrawingView.teardown();
						}
                    }
                };
    		    // Registered before the figure is requested, so the editor and view are released
    		    // on reload even if figure creation fails below.
    		    getHelper ().addCloseable (cleanupCloseable);   
			
    		    try {
    		    	
					// The figure draws from the specifier's data source over the historical range,
					// labelled by the selection broker's tree path and display path, and is drawn
					// in the preview view.
					figure = GraphHelper.getFigure(getHelper(), new MetricDataSource (spec), getHistoricalRange(), GraphHelper.getTreeItemPath(getHelper().getGenericServices().IGenericServices_getSelectionBroker()), GraphHelper.getCETreeItemDisplayPath(getHelper().getGenericServices().IGenericServices_getSelectionBroker()), thornhillPreviewDrawingView);
					
	            	
	            	// this belongs to the view -- should be get-ed not set-ed
	            	thornhillPreviewDrawingView.setFigure(figure);
	                
	            	
	            	//reset the tool 
	            	((FigureInteractionTool) figureInteractionDrawingEditor.tool()).reset(); 
					        			

					if (showTitle) {
						JPanel panel = new JPanel (new BorderLayout());
						JLabel label = new JLabel (title, SwingConstants.CENTER);
						panel.add (label, BorderLayout.NORTH);
						label.setBackground (kDefaultBackgroundColor); 	
						label.setForeground (kLabelForegroundColor); 					
					
						// With no separate tooltip, the title itself serves as the label's
						// tooltip.
						if (toolTip == null || toolTip.isEmpty()) {
 					
							label.setToolTipText(title);

						} else {
 					
							label.setToolTipText (toolTip);
						}
						
						
						
						thornhillPreviewDrawingView.add (label, BorderLayout.NORTH);

						// Only the live and historical figure types get the title as accessible
						// name; any other figure type is left as is.
						if (figure instanceof LiveGraphViewerFigure) {
							
							((LiveGraphViewerFigure)figure).setAccessibleName(title);
							
						} else if (figure instanceof HistoricalGraphMetricViewerFigure ) {
							
							((HistoricalGraphMetricViewerFigure)figure).setAccessibleName(title);
							
						}
					}
	            	
    		    } catch (Exception e) {
    		    	
    		    	// A failure is reported but not rethrown, so the view is still returned and
    		    	// registered. If getFigure threw, figure is still null when the node is built.
    		    	feedback.error (Messages.getString("GraphBuilder.GraphCreationError"), e);  //$NON-NLS-1$            		 
    		    }
				c = thornhillPreviewDrawingView; 
				
				// The view is registered with the owning builder together with its element.
				fBuilder.addTrackedGraphViewer(element, thornhillPreviewDrawingView);

			} else {
				
				// return a placeholder label
				c = new JLabel (Messages.getString("GraphBuilder.GraphPlaceHolderTitle")); //$NON-NLS-1$
			}			
			
			// GraphTreeNode keeps the figure so callers such as AlertedGraphBuilder can reach it,
			// and its tearDown releases it.
			viewNode = new GraphTreeNode (c, element, figure);
		}
		
		
		return viewNode;
	}
}
