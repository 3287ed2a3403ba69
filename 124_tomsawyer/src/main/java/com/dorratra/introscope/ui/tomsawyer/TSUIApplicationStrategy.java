/*
 * Builds the drawing-object, layout and output factories and installs them on the owner
 * application through the owner's setters when setUp runs, replacing any factories the owner held.
 * The package-private constructor takes the owner directly, as TSUIApplication.loadStrategy does
 * with itself, and setUp needs that owner to be non-null. tearDown does nothing here; the owner's
 * own tearDown clears the factory fields.
 */
package com.dorratra.introscope.ui.tomsawyer;

import com.dorratra.introscope.ui.tomsawyer.drawing.DrawingObjectFactory;
import com.dorratra.introscope.ui.tomsawyer.drawing.GraphBuilder;
import com.dorratra.introscope.ui.tomsawyer.drawing.IDrawingObjectFactory;
import com.dorratra.introscope.ui.tomsawyer.drawing.PolylineEdgeBuilder;
import com.dorratra.introscope.ui.tomsawyer.drawing.RectangularChildGraphNodeBuilder;
import com.dorratra.introscope.ui.tomsawyer.drawing.RectangularMultiTextImageNodeBuilder;
import com.dorratra.introscope.ui.tomsawyer.layout.ILayoutFactory;
import com.dorratra.introscope.ui.tomsawyer.layout.LayoutFactory;
import com.dorratra.introscope.ui.tomsawyer.output.DefaultSwingCanvasBuilder;
import com.dorratra.introscope.ui.tomsawyer.output.IOutputFactory;
import com.dorratra.introscope.ui.tomsawyer.output.OutputFactory;

public class TSUIApplicationStrategy extends ATSUIApplicationStrategy
{
    TSUIApplicationStrategy(String theName, ATSUIApplication theApp)
    {
    	fName = theName;
        fUIApp = theApp;
    }

    public void setUp()
    {
        // load the drawing object factory
        fUIApp.setDrawingObjectFactory(createDrawingObjectFactory());

        // load the layout factory       
        fUIApp.setLayoutFactory(createLayoutFactory());
        // load the output factory
        fUIApp.setOutputFactory(createOutputFactory());
    }

    /**
     * Injects one graph builder, two node builders (multi-text-image, then child-graph) and one
     * polyline edge builder; how the factory keeps or picks among several node builders is decided
     * inside DrawingObjectFactory.
     */
    private IDrawingObjectFactory createDrawingObjectFactory()
    {
        IDrawingObjectFactory lFactory = new DrawingObjectFactory();
        lFactory.injectGraphBuilder(new GraphBuilder());
        lFactory.injectNodeBuilder(new RectangularMultiTextImageNodeBuilder());
        lFactory.injectNodeBuilder(new RectangularChildGraphNodeBuilder());
        lFactory.injectEdgeBuilder(new PolylineEdgeBuilder());
        
        return lFactory;
    }
    
    private IOutputFactory createOutputFactory()
    {
        IOutputFactory lFactory = new OutputFactory();
        lFactory.injectBuilder(new DefaultSwingCanvasBuilder());
        return lFactory;
    }

    /**
     * The layout factory is returned with no builders injected.
     */
    private ILayoutFactory createLayoutFactory()
    {
        return new LayoutFactory();
    }
    
    public void tearDown()
    {
    	
    }
}
