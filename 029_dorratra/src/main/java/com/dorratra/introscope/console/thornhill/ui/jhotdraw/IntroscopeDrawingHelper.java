/*
 * Helpers that apply a change of historical query range to a drawing's figures.
 * changeHistoricalQueryRange compares the live flags of the old and new ranges to pick a path. If
 * the new range is historical and the flag is unchanged, it sets each figure's
 * "HistoricalQueryRange" attribute and reruns the historical viewers' queries in place. In every
 * other case it rebuilds the widgets marked as mutating historical widgets into new figures and
 * swaps them in for the figures with the same "ID" attribute. getFigureMap and getFigureCollection
 * index the figures enumerated by drawing.figures().
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.StandardDrawingView;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IntroscopeDrawingHelper
{
    private IntroscopeDrawingHelper() { }
    
    public static void refreshHistoricalViewers(HistoricalQueryRange historicalRange, Drawing drawing)
    {
    	if (historicalRange != null)
    	{
	        // The range is only checked for null; each viewer reruns its own query, and a failure
	        // in one figure is logged and skipped so the remaining viewers still refresh.
	        for (Figure figure: getFigureCollection(drawing.figures()))
	        {
				if (figure instanceof IHistoricalViewerFigure)
				{
	                IHistoricalViewerFigure hgmvf = (IHistoricalViewerFigure)figure;
	                
					try
					{
						hgmvf.refreshQuery();
					}
					catch (Exception e)
					{
						WorkstationPlugin.getDefault().getModuleFeedback().verbose(e);
						WorkstationPlugin.getDefault().getModuleFeedback().error(e.toString());
					}
				}
	        }
     	
    	}
    }
    
    public static void changeHistoricalQueryRange(IUserInterfaceServices uiServices, StandardDrawingView parentView, Drawing drawing, ESEWidget[] widgets, HistoricalQueryRange oldHistoricalQueryRange, HistoricalQueryRange newHistoricalQueryRange)
		throws WidgetTranslatorException
	{
    	// Both ranges must be non-null; true when both are live or both historical, e.g.
    	// historical to historical takes the in-place attribute path, while live to historical
    	// takes the rebuild path and then refreshes.
    	boolean widgetsMustChange = (oldHistoricalQueryRange.isLive() == newHistoricalQueryRange.isLive()); 
    	
    	if (widgetsMustChange)
    	{
    		if (!newHistoricalQueryRange.isLive())
        	{
        		modifyFigureQueriesSync(drawing, newHistoricalQueryRange);
        	}
        	else
        	{
        		Map<Integer, ESEWidget> modifiedWidgetList = getModifiedWidgets(widgets);
        		
        		processChangedFigures(uiServices, parentView, drawing, modifiedWidgetList);
        	}
    	}
    	else
    	{
    		Map<Integer, ESEWidget> modifiedWidgetList = getModifiedWidgets(widgets);
    		
    		processChangedFigures(uiServices, parentView, drawing, modifiedWidgetList);
    		
    		if (!newHistoricalQueryRange.isLive())
    		{
    			refreshHistoricalViewers(newHistoricalQueryRange ,drawing);
    		}
    	}
	}

	private static void processChangedFigures(IUserInterfaceServices uiServices, StandardDrawingView parentView, Drawing drawing, Map<Integer, ESEWidget> modifiedWidgetList) throws WidgetTranslatorException
	{
		Map<Integer, Figure> figureMap = getFigureMap(drawing); 
    	// New figures are matched to existing ones by their "ID" attribute; a new figure with no
    	// ID, or whose ID is not in the drawing, is not added.
    	Vector<Figure> newFigures = WidgetTranslator.widgetsToFigures(uiServices, modifiedWidgetList.values(), parentView);
    	
    	for (Figure newFigure : newFigures)
    	{
    		Integer id = (Integer)newFigure.getAttribute("ID");
    		
    		if (id != null)
    		{
    			Figure oldFigure = figureMap.get(id);
    			
    			if (oldFigure != null)
    			{
    				// Deselected first so the view's selection does not keep a figure that the
    				// replace removes from the drawing.
    				parentView.removeFromSelection(oldFigure);
    				drawing.replace(oldFigure, newFigure);
    				// replace keeps the old figure's resources: released, its viewer stops its query and leaves the view
    				oldFigure.release();
    			}
    		}
    	}
    
    	parentView.setDrawing(drawing);
	}

	private static Map<Integer, ESEWidget> getModifiedWidgets(ESEWidget[] widgets)
	{
		// Only widgets the factory reports as mutating historical widgets are kept, keyed by their
		// "ID" property.
		Map<Integer, ESEWidget> modifiedWidgetList = DefaultWidgetFactory.getFlatWidgetMap(widgets);
		
		Map<Integer, ESEWidget> list = new HashMap<Integer, ESEWidget>();
		
		for (ESEWidget widget : modifiedWidgetList.values())
		{
			Integer id = (Integer)widget.getProperties().get("ID");
			
			if (DefaultWidgetFactory.isMutatingHistoricalWidget(widget))
			{
				list.put(id, widget);
			}
		}
		
		return list;
	}
    
    public static Map<Integer, Figure> getFigureMap(Drawing drawing)
    {
    	Map<Integer, Figure> map = new HashMap<Integer, Figure>();
    	
    	for (Figure figure : getFigureCollection(drawing.figures()))
    	{
    		// Figures without an "ID" attribute are left out; if two figures share an ID, the
    		// later one in the enumeration wins.
    		Integer id = (Integer)figure.getAttribute("ID");
    		
    		if (id != null)
    		{
    			map.put(id, figure);
    		}
    	}
    	
    	return map;
    }
    
    public static List<Figure> getFigureCollection(FigureEnumeration figures)
    {
    	// Collections.list drains the enumeration into a new list, so the enumeration passed in is
    	// used up.
    	List<Figure> figureCollection = (List) Collections.list(figures);
    	return figureCollection;
    }
    
    private static void modifyFigureQueriesSync(Drawing drawing, HistoricalQueryRange historicalQueryRange)
    {
    	// The attribute is set on every figure, not only historical viewers, before the viewers
    	// rerun their queries.
    	modifyFiguresQueries(getFigureCollection(drawing.figures()), historicalQueryRange);
    	refreshHistoricalViewers(historicalQueryRange, drawing);
    }
    
    private static void modifyFiguresQueries(Collection<Figure> figures, HistoricalQueryRange historicalQueryRange)
    {
        for(Figure figure : figures)
        {
        	figure.setAttribute("HistoricalQueryRange", historicalQueryRange);
        }
    }
}
