/*
 * A Swing panel that shows one metric graph, with an optional centered title above it. The
 * constructor stores the range and helper, and initFigure builds a historical or live figure,
 * registers it with the helper and places it in a preview drawing view in the center. tearDown
 * releases the figure and the view and sets both fields to null. setDataSource rebuilds the figure
 * after a tearDown and skips an update when an equal source is set again.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingViewGraph;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 *  This class wraps an AMetricViewerFigure with an optional title.
 *
 */
public class TitledGraph extends JPanel {

    /**
     * A null value marks the graph as torn down, and setDataSource rebuilds it.
     */
    AMetricViewerFigure fFigure;
    private ThornhillPreviewDrawingViewGraph fThornhillPreviewDrawingViewGraph;
    IDataViewerServices fDataViewerServices;
    final TypeViewerHelper fHelper;
    final HistoricalQueryRange fRange;
    /**
     * Holds the last source passed to setDataSource, used to skip repeated updates.
     */
    private MetricDataSource fLastSpecifier;

    /**
     *  Constructor for the TitledGraph
     *
     * @param  range      the historical query range to use for the graph; live if null or live
     * @param  helper     the type viewer helper
     * @param  title      the title shown above the graph, or null for none
     */
    public TitledGraph (HistoricalQueryRange range, TypeViewerHelper helper, String title) {
        super();

        setLayout(new BorderLayout());

        fHelper = helper;
        fRange = range;

        if (title != null) {
            add(new JLabel(title, SwingConstants.CENTER), BorderLayout.NORTH);
        }

        IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
        fDataViewerServices = uiServices.getDataViewerServices();

        initFigure();
    }

    public void initFigure() {
        // Calling this again tears down the old figure and view first, so the panel never holds
        // two drawing views in the center.
        if (fFigure != null) tearDown();

        // A null range or a live range gives a live graph; only a non-live range gives a
        // historical graph, and that range is stored as the figure's "HistoricalQueryRange"
        // attribute.
        if (fRange != null && !fRange.isLive() ) {
            fFigure = new HistoricalGraphMetricViewerFigure(fDataViewerServices, this);
            fFigure.setAttribute("HistoricalQueryRange",  fRange);
        } else {
            fFigure = new LiveGraphViewerFigure(fDataViewerServices, this);
        }

        try {
			// Labels are hidden; a FigureAlreadyReleasedException here is ignored.
			fFigure.setLabelsVisible(false);
		} catch (FigureAlreadyReleasedException e) {

		}
        
        fFigure.addToContainer(new GraphHelper.DummyFigureChangeListener());

        // Registers the figure with the helper's tracked figures.
        fHelper.addTrackedFigure(fFigure);
        
        fFigure.getComponent();
        
        FigureInteractionDrawingEditor fFigureInteractionDrawingEditor = new FigureInteractionDrawingEditor(fHelper.getGenericServices());             
        
        // The editor and the view point at each other: the view gets the editor in its
        // constructor, and the editor gets the view through setView just below.
        fThornhillPreviewDrawingViewGraph = new ThornhillPreviewDrawingViewGraph(fHelper
				.getGenericServices(), fHelper.getUserInterfaceServices().getThornhillUserInterface(),
        		fFigureInteractionDrawingEditor);
        
        fFigureInteractionDrawingEditor.setView(fThornhillPreviewDrawingViewGraph);
        
        fThornhillPreviewDrawingViewGraph.setFigure(fFigure);

        ((FigureInteractionTool)fFigureInteractionDrawingEditor.tool()).reset();
        
        add(fThornhillPreviewDrawingViewGraph, BorderLayout.CENTER);
    }
    
    
    public ThornhillPreviewDrawingViewGraph getGraphDrawingView() {
    	return fThornhillPreviewDrawingViewGraph;
    }

    /**
     *  Removes and releases the figure and the drawing view.
     */
    public void tearDown () {
        // fFigure is cleared before the release, so later setDataSource calls see null and
        // rebuild.
        AMetricViewerFigure figure = fFigure;
        fFigure = null;
        if (figure != null) {
        	fThornhillPreviewDrawingViewGraph.remove(figure);
            remove(figure.getComponent());
            figure.release();
        }
        figure = null;
        
        if (fThornhillPreviewDrawingViewGraph != null) {
        	remove(fThornhillPreviewDrawingViewGraph);
        	fThornhillPreviewDrawingViewGraph.teardown();
        }
        fThornhillPreviewDrawingViewGraph = null;
    }
    
    /**
     * Set the assigned metric data source
     * This will attempt to short-circuit repeated updates of the same dataset
     * 
     * @param metricDS
     * @return <code>true</code> iff the data source needed to be updated
     */
    public boolean setDataSource(MetricDataSource metricDS) {
    	// The skip needs both a previous source and a live figure. For example: set A returns
    	// true; set A again returns false; tearDown, then set A, rebuilds the figure and returns
    	// true.
    	if (fLastSpecifier != null && fFigure != null) {
    		// short-circuit when possible
    		if (fLastSpecifier.equals(metricDS)) return false;
    	}
    	// Stored before the apply below, so if that apply throws, a later call with an equal
    	// source is still skipped.
    	fLastSpecifier = metricDS;
	
    	if (fFigure == null) {
	    	initFigure();
	    }
	
    	try {
			GraphHelper.setMetricDataSource( fFigure, metricDS );
		} catch (Exception ex) {
			// A failed apply is logged with the source's full metric specifier, and the method
			// still returns true.
			fHelper.getFeedback().error(Messages.getString("TitledGraph.UpdateGraphError_Log",metricDS.getContainedFullMetricSpecifier())); //$NON-NLS-1$
			fHelper.getFeedback().verbose(ex);
		}
		
		return true;
    }
}
