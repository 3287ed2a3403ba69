package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.CreationTool;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorException;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorFactory;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;

import java.awt.Container;

/**
 * Represents a tool that is capable of creating Figures when canvas clicked.
 *
 */
public class DataViewerCreationTool extends CreationTool  implements KESEWidgetTypes{
	private final IUserInterfaceServices fUserInterfaceServices;
	private final String fViewerType;
	

    /**
     * Constructor.
     *
     * @param	editor	The DrawingEditor which manages current tool states
     */
    public DataViewerCreationTool(DrawingEditor editor, IUserInterfaceServices uiServices, String viewerType) {
        super(editor);
		fUserInterfaceServices = uiServices;
		fViewerType = viewerType;
    }

    /**
     * Creates the appropriate Figure every time the tool is clicked.
     * A FigureAdaptorException is printed and null is returned.
     */
    protected Figure createFigure() {
       // On a FigureAdaptorException the stack trace is printed and null is returned, so callers
       // must cope with getting no figure.
       Figure figure =null;
       try {       	
        // The factory is fetched from the UI services on every click, not cached. The adaptor is
        // chosen by the viewer type given at construction.
        FigureAdaptorFactory factory = fUserInterfaceServices.getFigureAdaptorFactory();
        FigureAdaptor theFigureAdaptor = factory.createFigureAdaptor(fUserInterfaceServices,fViewerType);  
        
      	 // need access to drawing view
      	Container container = (Container)view();
          
      	// The adaptor needs the drawing view as a Container to be the new figure's parent.
      	figure = theFigureAdaptor.createFigure(container);
      	
       }catch (FigureAdaptorException e){
       	e.printStackTrace();
       }

       return figure;
    }
}
