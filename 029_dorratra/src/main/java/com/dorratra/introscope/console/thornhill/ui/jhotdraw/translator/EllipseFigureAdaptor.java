package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.EllipseFigure;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;

import java.awt.Container;

/**
 * FigureAdaptor implementation that handles {@link EllipseFigure} objects
 *
 */
public class EllipseFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {
    /**
     * Just tells the caller that we're handling {@link EllipseFigure} objects
     * @param parentView the container that will hold the created figure
     * 
     * @return a new, empty instance of {@link EllipseFigure}
     */
    @Override
	public Figure createFigure(Container parentView) {
        // parentView is not needed; inflate sets the display box from the widget rectangle after
        // creation.
        return new EllipseFigure();
    }
    
    /**
     * Just returns back the type of widget that we're handling
     * @return the "Oval" widget type
     * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
     */
    @Override
	public String getWidgetType() {
        // Saved widgets are looked up by this string. Changing it makes existing "Oval" widgets
        // load through the stub adaptor.
        return "Oval";
    }

    /**
     * Just returns back the class of the figure we encapsulate
     * @return {@link EllipseFigure} is what we must return
     * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
     */
    @Override
	public Class getFigureClass() {
        // Lookup is by exact class, so ellipse subclasses are not handled by this adaptor.
        return EllipseFigure.class;
    }
}
