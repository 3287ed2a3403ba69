package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.TriageMapFigure;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

/**
 *This is the factory/builder class that instantiates a triage map
 *from an ESEWidget.
 */
public class TriageMapFigureAdaptor extends TypeViewerFigureAdaptor {

	
   /**
    * This inflates the ESEWidget (the model object) into a UI visual Figure (the view object)
    * @return Figure the inflated TriageMapFigure.
    */
	public Figure createFigure(Container parentView) {
		// With no widget set, a default map is built for a new figure. It holds item type 1024,
		// the metric-path code in TypeViewerFigureAdaptorUtils, and a fixed viewer class name. It
		// has no "FullPathURL" entry, so getItemDescription returns null for it.
		boolean bNewFigure = false;
		Map propMap;
		if (getWidget() != null) {
			propMap = getWidget().getProperties();
		} else {
			bNewFigure = true;
			propMap = new HashMap();
			propMap.put(TypeViewerFigureAdaptorUtils.kThornhillItemType,
				1024);
			propMap.put(TypeViewerFigureAdaptorUtils.kTypeViewerClassName,
				"com.dorratra.introscope.console.thornhill.ui.appmap.BusinessMapTypeViewer");
		}
		return new TriageMapFigure(getUserInterfaceServices(), parentView,
				propMap, bNewFigure);
	}

	/**
	 * Get the API-supported widget type associated with this adaptor.
	 * @return the widget type. 
	 */
	public String getWidgetType() {
		return "TriageMap";
	}

	/**
	 * Get the class of figure associated with this adaptor.
	 * @return the class of figure inflated by this adaptor.
	 */   
	public Class getFigureClass() {
		return TriageMapFigure.class;
	}

}
