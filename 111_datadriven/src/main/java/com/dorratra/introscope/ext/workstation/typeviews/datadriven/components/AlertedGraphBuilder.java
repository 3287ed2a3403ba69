package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerContainer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.exception.UnexpectedExceptionError;

import org.w3c.dom.Element;

/**
 * Same graph as GraphBuilder, but registered with the view builder so its figure follows the
 * show/hide thresholds toggle.
 */
public class AlertedGraphBuilder extends GraphBuilder
		
{


	/**
	 * constructor
	 * @param prefix the metric prefix, with a valid agent name and resource at a minimum
	 */
	public AlertedGraphBuilder (TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder) {
		// Uses the GraphBuilder constructor that takes a type, so this component registers as
		// "AlertedGraph".
		super ("AlertedGraph", helper, historicalRange, prefix, item, builder); //$NON-NLS-1$
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.GraphBuilder#createComponent(org.w3c.dom.Element)
	 * 
	 * Close cousin of the 'Graph', but the graph is subscribed to alert thresholds.
	 * We just overload and if we succeed, grab the figure from the tree node, and pass it to the typeviewer, to register it as
	 * a figure that is monitoring alert thresholds
	 *  
	 */
	@Override
	public TypeViewTreeNode createComponent (Element element)  throws BadDocumentException {
		
		TypeViewTreeNode viewNode = null; 
		
		// call the parent class to create the panel and graph (hopefully)
		viewNode = super.createComponent (element); 
		
		// GraphBuilder always returns a GraphTreeNode, so this cast holds. Its figure is null when
		// graph creation failed.
		GraphTreeNode graphNode = (GraphTreeNode)viewNode; 
		Figure graphFigure = graphNode.getFigure(); 
		
		// this is a model for the sake of relationship between the view and this 
		// object. When the hide/show thresholds status changes, we tickle 
		// this builder to notify the figures with this list
		
        fBuilder.addAlertedFigure(graphFigure); 
        
        // when hide/show is already set to hide, pass it along to the figure
        boolean bInitialState=false; 
        // Reads the same sticky container state the toggle writes, so a new graph matches the
        // current button position.
        TypeViewerContainer parentContainer = ATypeViewer.getParentTypeViewerContainer(fBuilder.getTypeViewer().getComponent());
        if (parentContainer != null) {
        	bInitialState = parentContainer.getHideThresholdValues();
        }
        
        // set the state every time we start up ... so it will work when we change map too
        // Using try/catch here. Protecting against the case where we have an understanding of the presence of the method setHideThresholdValues
        // on both the live and historical figure types.
        
        try {
        	((AMetricViewerFigure)graphFigure).setHideThresholdValues(bInitialState);
        } catch (Exception ex) {
        	// Only the live and historical figure types turn a failure into an error. For any
        	// other case the exception is dropped and the node is still returned, including a null
        	// figure left by a failed graph creation.
        	if (graphFigure instanceof LiveGraphViewerFigure) {
        		throw new UnexpectedExceptionError (Messages.getString("AlertedGraphBuilder.LiveSetThresholdError")); 
        	} else if (graphFigure instanceof HistoricalGraphMetricViewerFigure ) {
        		throw new UnexpectedExceptionError (Messages.getString("AlertedGraphBuilder.HistoricSetThresholdError")); 
        	}

        }

		return viewNode; 
	}
}
