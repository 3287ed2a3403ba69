package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.ui.jhotdraw.ExtendedElbowConnection;

import java.awt.Container;

/**
 * An extension of the {@link LineConnectionFigureAdaptor} class that ensures
 * that an {@link ExtendedElbowConnection} is used instead of a plain line
 * connection, so that the connector draws itself in an orthogonal manner.
 *
 */
public class ElbowConnectionFigureAdaptor extends LineConnectionFigureAdaptor implements
        KESEWidgetTypes {


    /**
     * Just tells the caller that we're handling {@link ExtendedElbowConnection} objects
     * @param parentView the container that will hold the created figure
     * 
     * @return a new, empty instance of {@link ExtendedElbowConnection}
     */
    @Override
	public Figure createFigure(Container parentView) {
        // Only the figure class and widget type differ from the line-connection adaptor; the rest
        // of the conversion is inherited. The display box is applied later by inflate.
        return new ExtendedElbowConnection();
    }
    
    /**
     * Just returns back the type of widget that we're handling
     * @return the "ElbowConnection" widget type
     * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
     */
    @Override
	public String getWidgetType() {
        // This string keys the factory's type map. It must stay distinct from the parent's type,
        // or one registration would replace the other.
        return "ElbowConnection";
    }

    /**
     * Just returns back the class of the figure we encapsulate
     * @return {@link ExtendedElbowConnection} is what we must return
     * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
     */
    @Override
	public Class getFigureClass() {
        // The factory matches figures by exact runtime class, so a subclass of
        // ExtendedElbowConnection will not find this adaptor.
        return ExtendedElbowConnection.class;
    }
}
