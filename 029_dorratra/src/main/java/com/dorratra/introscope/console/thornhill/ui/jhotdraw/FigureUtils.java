package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.ui.util.ImageUtils;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.ComponentFigure;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 *	This class contains various global utility methods.
 */
public class FigureUtils extends ImageUtils {

	// Prevent instances from being created.
	private FigureUtils() {}

    /**
     * Determine the size of a figure.
     * ComponentFigures return the value of getFullSize() instead of their display box.
     */
    private static Rectangle getFigureRectangle(Figure figure) {
        int width, height;
        // For a ComponentFigure the full component size is used, so the image covers the whole
        // component rather than only its visible display box. Either way the rectangle sits at
        // (0,0).
        if (figure instanceof ComponentFigure) {
            Dimension dimension = ((ComponentFigure)figure).getFullSize();
            width = dimension.width;
            height = dimension.height;
        } else {
            width = figure.displayBox().width;
            height = figure.displayBox().height;
        }

        return new Rectangle(width,height);
    }


    public static BufferedImage getImage( ComponentFigure figure ){
        return getImage(figure, null);
    }


    /**
     * Converts a ComponentFigure to an image.
     * Renders everything over a nice, white background.
     * @see #getImage(com.dorratra.ui.jhotdraw.ComponentFigure) for a version without a given display Rectangle
     */
    public static BufferedImage getImage(ComponentFigure figure, Rectangle displayRect) {
        Graphics g = null;
        Container container = null;

        BufferedImage image;
        try {
        	// Draw the component.  If no rectangle passed in, get the default one
		    Rectangle displayBox;
		    if (displayRect == null){
		    	displayBox = getFigureRectangle(figure);
		    } else {
		    	displayBox = displayRect;
		    }

			// Sanity checking
            if(displayBox.width == 0 || displayBox.height == 0){
				// A zero width or height returns null instead of an empty image, so callers must
				// handle null. The finally block still runs, with nothing to release.
				return null;
			}

            // Create the graphics context
		    ImageHolder holder = getImageHolder(displayBox.width, displayBox.height);
		    g = holder.fGraphics;

		    // Render over nice, white background
		    g.setColor(Color.white);
		    // The fill comes before painting, so pixels the component leaves unpainted come out
		    // white.
		    g.fillRect(0, 0, displayBox.width, displayBox.height);

		    container = holder.fContainer;
		    image = holder.fImage;

			figure.getComponent().paint(g);
        } finally {
            // Runs whether the paint succeeds or throws, so the graphics context and container are
            // always released. An exception from paint still propagates to the caller.
            if (g != null) {
                g.dispose();
            }
            if (container != null) {
                container.removeNotify();
            }
        }
        return image;
    }

    /**
     * Gives a screen shot of the given plain figure.
     * If the figure is a ComponentFigure, then its full size will be used for the image.
     */
    public static BufferedImage toImage(Figure figure){
        return toImage(figure, false);
    }

    /**
     * Converts a Figure to an image, optionally filtered.
     * @param figure Widget object to convert to image
     * @param filter Whether to use a low-quality filter
     * @return image representation of jhotdraw figure
     */
    public static BufferedImage toImage(Figure figure, boolean filter) {
        // Captured before the figure is moved to the origin so that the finally block can restore
        // it.
        Rectangle originalDisplayBox = figure.displayBox();
        Graphics g = null;
        Container container = null;
        BufferedImage image = null;
        try {
            Rectangle displayBox = getFigureRectangle(figure);
            if(displayBox.width == 0 || displayBox.height == 0){
				return null;
			}

            // Create the graphics context and render the contents

            ImageHolder holder = getImageHolder(displayBox.width, displayBox.height, filter, BufferedImage.TYPE_INT_ARGB);
            image = holder.fImage;
            g = holder.fGraphics;
            container = holder.fContainer;
            
            // Always paint the component at (0,0)
			figure.basicDisplayBox(new Point(0, 0), new Point(displayBox.width, displayBox.height));
			// The figure draws at its display box coordinates, which is why it was moved to (0,0)
			// to land inside the image.
			figure.draw(g);
        } catch (Exception ex) {
        	// We will catch just about any issue here and just render directly on
			// our BufferedImage instead of failing altogether.
        	//
        	// NOTE: Errors are not caught here.
            WorkstationPlugin.getDefault().getModuleFeedback().verbose(ex);
            
			// Exceptions are turned into an image carrying an error message instead of being
			// propagated; Errors are not caught.
			g.setFont(new Font("Dialog", Font.PLAIN, 12));
			g.drawString(Messages.getString("FigureUtils.WidgetRenderError_Log"), 10, 50);
        } finally {
        	// Recover the original displayBox of the figure, also when something went wrong,
        	// or else the figure keeps the temporary size.
            figure.displayBox(originalDisplayBox);
            if (g != null) {
                g.dispose();
            }
            if (container != null) {
                container.removeNotify();
            }
        }
        return image;
    }

    /**
     * Converts a Figure to a PNG image buffer
     */
    public static byte[] toPng(Figure figure) throws IOException {
        return toPng(figure, false);
    }

    /**
     * Converts a Figure to an optionally filtered PNG image buffer
     * @param figure figure to convert
     * @param filter whether to use a low-quality filter
     * @return png-formatted byte array buffer
     */
    public static byte[] toPng(Figure figure, boolean filter)
            throws IOException {
        // Convert the widget to an image
        BufferedImage image = toImage(figure, filter);

        // Encode the png
        return pngEncode(image);
    }

    /**
     *	Converts a set of ESEWidget objects into a set of Figure objects.
     * 
     * @return One Figure for each given widget.
     */
    public static Figure[] inflateWidgets(Locale locale, ESEWidget[] widgets,
            IUserInterfaceServices uiServices, HashMap figuresMap) throws FigureAdaptorException{
        // One container is shared by every figure inflated in this call.
        Container container = getInflationContainer();

        Figure[] output = new Figure[widgets.length];
        for (int i=0;i<widgets.length;i++){
            // Determine the type of figure to use
            ESEWidget widget = widgets[i];

            // Construct the figure
			FigureAdaptor figureAdaptor = uiServices.getFigureAdaptorFactory().createFigureAdaptor(uiServices, widget.getType());
			// The adaptor is chosen by widget type. The output keeps the input order, and the same
			// figuresMap is passed to every inflate call.
			Figure figure = figureAdaptor.inflate(widget, figuresMap, container, locale);

            output[i] = figure;
        }
        return output;
    }
   
}
