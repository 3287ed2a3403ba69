package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.mouse.ILeftClickInterceptor;
import com.dorratra.ui.mouse.LeftClickPropagator;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Graph preview in which left clicks on child components also update the figure selection of this
 * view.
 */
public class ThornhillPreviewDrawingViewGraph extends ThornhillPreviewDrawingView implements ILeftClickInterceptor
{
	public ThornhillPreviewDrawingViewGraph(IGenericServices genericServices,
		ThornhillUserInterface thornhillUI, DrawingEditor editor) 
	{
		super(genericServices, thornhillUI, editor);
        
	    // Route left clicks on child components to this view
	    LeftClickPropagator.propagateLeftClickPropagator(this);
    }
	
    /** Added to hook in the left-click-on-figure-under-mouse behavior */
	public void ILeftClickInterceptor_leftClick(MouseEvent me) 
	{
		// The click is converted from the child's coordinates to this view's coordinates before
		// the figure is looked up.
		Point relativePoint = WilyUIUtilities.convertChildPointToParentPoint(me.getComponent(), this, me.getPoint());
		updateSelectionWithGraph(relativePoint);	
    }
	
    /*
     * If the figure that was selected before is still selected, (re)fire the
     * selection changed message so listeners are notified regardless.
     */	
    @Override
    protected void updateSelectionWithGraph(Point p) 
    {
    	// Captured before the superclass changes the selection. The value is null when the drawing
    	// is empty.
    	Figure currentFigureSelection = getFigure();
    	super.updateSelectionWithGraph(p);
    	if (selection().contains(currentFigureSelection)) {
    		fireSelectionChanged();
    	}
    }
    
    /** Selects the main graph figure */
    public void resetSelection() 
    {
        // Assumes the graph figure is in layer 0.
        Figure graphFigure = drawing().getFigureFromLayer(0);
        clearSelection();
        addToSelection(graphFigure);
    }
    
    private Figure getFigure() {
        FigureEnumeration figures = drawing().figures();
        Figure figure = null;
        if (figures.hasMoreElements()) {
        	figure = figures.nextFigure();
        }
    	return figure;
    }
    
	@Override
	public void teardown() 
	{
		// Tears down only the common actions of the menu builder, not the full builder.
		super.tearDownCommonActions();
	}

}
