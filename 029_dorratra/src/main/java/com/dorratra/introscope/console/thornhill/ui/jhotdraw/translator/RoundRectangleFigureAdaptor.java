/*
 * Maps the "RoundRectangle" widget type to a RoundRectangleFigure and carries its corner arc in
 * both directions. When a figure is built, postProcessFigure runs the base step and then copies
 * ArcWidth and ArcHeight from the widget onto the figure. When a widget is rebuilt,
 * postProcessWidget writes the figure's arc back under those same two keys, so a round trip keeps
 * the arc.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.RoundRectangleFigure;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

public class RoundRectangleFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {
    
    public Figure createFigure(Container parentView) {
        return new RoundRectangleFigure();
	}
    
	public void postProcessFigure (HashMap widgetIDToFigureMap) throws FigureAdaptorException {
	    super.postProcessFigure(widgetIDToFigureMap);

	    RoundRectangleFigure roundRectangleFigure = (RoundRectangleFigure) (getFigure());
	    ESEWidget aWidget = getWidget();
	    Map widgetProperties = aWidget.getProperties();
	    Integer arcWidth = (Integer) widgetProperties.get("ArcWidth");
	    Integer arcHeight = (Integer) widgetProperties.get("ArcHeight");
	    // Both keys must be present; a widget missing either one fails with FigureAdaptorException
	    // and gets no default arc.
	    if (arcWidth == null || arcHeight == null) {
			throw new FigureAdaptorException(Messages.getString("RoundRectangleFigureAdaptor.MissingArcInfoError_Log")); //$NON-NLS-1$
	    }
	    roundRectangleFigure.setArc(arcWidth.intValue(), arcHeight.intValue());
	}
	
	 /**
	  * Get the figure's arc and stuff it into the widget's properties 
	  */
	  public ESEWidget postProcessWidget (HashMap figureToWidgetIDMap) throws FigureAdaptorException {
		  Assertion.wilyAssert(getFigure() instanceof RoundRectangleFigure);
		  RoundRectangleFigure roundRectangleFigure = (RoundRectangleFigure) getFigure(); 
		  Map newWidgetProperties = new HashMap();
		  // arc.x is stored as ArcWidth and arc.y as ArcHeight, the same order in which setArc
		  // receives them in postProcessFigure.
		  Point arc = roundRectangleFigure.getArc();
	      newWidgetProperties.put("ArcWidth", new Integer(arc.x));
	      newWidgetProperties.put("ArcHeight", new Integer(arc.y));
	      ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
	      setWidget(resultWidget);
	      return resultWidget;	     
	  }

	public String getWidgetType() {
		return "RoundRectangle";
	}

	public Class getFigureClass() {
		return RoundRectangleFigure.class;
	}
	
}
