/*
 * Keeps a two-way lookup between widget type names and figure classes, built once when the class
 * loads. getFigureWidgetArray supplies a fixed table of name and class pairs. The static block
 * checks each row and files it into both maps. getFigureClass and getWidgetType then only read
 * those maps, so the mappings never change at run time.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.contrib.PolygonFigure;
import CH.ifa.draw.figures.ElbowConnection;
import CH.ifa.draw.figures.EllipseFigure;
import CH.ifa.draw.figures.GroupFigure;
import CH.ifa.draw.figures.LineConnection;
import CH.ifa.draw.figures.LineFigure;
import CH.ifa.draw.figures.PolyLineFigure;
import CH.ifa.draw.figures.RectangleFigure;
import CH.ifa.draw.figures.RoundRectangleFigure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveBarChartViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveDialMeterViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveEqualizerViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveStringViewerFigure;
import com.dorratra.introscope.ui.dataviewer.LiveTextViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.ui.jhotdraw.ExtendedTextFigure;
import com.dorratra.wilyassert.Assertion;

import java.util.Hashtable;
import java.util.Map;

public class FigureWidgetMap implements KESEWidgetTypes
{
	/**
	 * Static fields and the static block run in textual order, so both maps below already exist
	 * when the block at the next step fills them; moving the block above the map fields would
	 * leave them null during the loop.
	 */
	private static final Object[][] sFigureWidgetArray = getFigureWidgetArray();
	/**
	 * Hashtable throws on a null key, which is why both lookup methods check their argument before
	 * calling get.
	 */
	private static Map sFigureClassToWidgetTypeMap = new Hashtable();
	private static Map sWidgetTypeToFigureClassMap = new Hashtable();
	
	static
	{
		for (int i = 0; i < sFigureWidgetArray.length; i++)
		{
			String widgetType = (String)sFigureWidgetArray[i][0];
			Class figureClass = (Class)sFigureWidgetArray[i][1];
			
			Assertion.wilyAssert(widgetType != null);
			Assertion.wilyAssert(figureClass != null);
			
			// The two maps mirror each other only while every name and every class appears in one
			// row; a repeated name or class would let the later row overwrite the earlier one in
			// one map.
			sFigureClassToWidgetTypeMap.put(figureClass, widgetType);
			sWidgetTypeToFigureClassMap.put(widgetType, figureClass);
		}
	}
	
	/**
	 * Column 0 holds the widget type name and column 1 the figure class; a new array is built on
	 * each call.
	 */
	static Object[][] getFigureWidgetArray()
	{
		return new Object[][]
		{
			{"Rectangle", RectangleFigure.class},
			{"RoundRectangle", RoundRectangleFigure.class},
			{"Oval", EllipseFigure.class},
			{"Scribble", PolyLineFigure.class},
			{"Polygon", PolygonFigure.class},
			{"Line", LineFigure.class},
			{"Connection", LineConnection.class},  
			{"ElbowConnection", ElbowConnection.class},
			{"Group", GroupFigure.class},
			{"Label", ExtendedTextFigure.class},
			{"Image", IntroscopeImageFigure.class},
			{"LiveAlert", AlertViewerFigure.class},
			{"LiveBarChart", LiveBarChartViewerFigure.class},
			{"LiveDialMeter", LiveDialMeterViewerFigure.class},
			{"LiveEqualizer", LiveEqualizerViewerFigure.class},
			{"LiveGraph", LiveGraphViewerFigure.class},
			{"LiveString", LiveStringViewerFigure.class},
			{"LiveText", LiveTextViewerFigure.class},
			{"HistoricalGraph", HistoricalGraphMetricViewerFigure.class}
		};
	}

	/**
	 * Returns null for a null name or a name with no row.
	 */
	public static Class getFigureClass(String widgetType)
	{
		Class figureClass = null;
		
		if (widgetType != null)
		{
			figureClass = (Class)sWidgetTypeToFigureClassMap.get(widgetType);
		}
		
		return figureClass;
	}
	
	/**
	 * Matching is by the exact Class object, so a subclass of a listed figure class gets null, as
	 * does a null argument.
	 */
	public static String getWidgetType(Class figureClass)
	{
		String widgetType = null;
		
		if (figureClass != null)
		{
			widgetType = (String)sFigureClassToWidgetTypeMap.get(figureClass);
		}
		
		return widgetType;
	}
}
