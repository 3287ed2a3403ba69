/*
 * Converts between an ESEWidget (type, rectangle, properties, child widgets) and a JHotDraw Figure
 * in both directions. inflate builds a figure from a widget, and deflate builds a widget from a
 * figure; both record the pair in fields that postProcessFigure and postProcessWidget later read,
 * so each instance handles one conversion and the post-processing call must come after it. The ID
 * maps passed in link figures and widget IDs across a whole drawing. Subclasses name their widget
 * type and figure class, and may override figure creation, child handling and attribute skipping.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.GraphHelper;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.jhotdraw.StubFigure;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class FigureAdaptor
        implements
            KFigureAttributeConstants,
            KThornhillConsoleStringsKeys {
    /**
     * The figure and widget of the current conversion, set by inflate or deflate and read by the
     * post-processing hooks and helpers.
     */
    private Figure    fFigure;
    private ESEWidget fWidget;
    /**
     * Null until setUserInterfaceServices is called; inflate dereferences it, so it must be set
     * first.
     */
    private IUserInterfaceServices fUserInterfaceServices;

    public IUserInterfaceServices getUserInterfaceServices() {
		return fUserInterfaceServices;
	}

	/**
	 * Package-private, so only classes in this package, such as the factory, can supply the
	 * services.
	 */
	void setUserInterfaceServices(IUserInterfaceServices userInterfaceServices) {
		this.fUserInterfaceServices = userInterfaceServices;
	}

	public Figure inflate(final ESEWidget aWidget,
            final HashMap<Integer,Figure> widgetIDToFigureMap,
            Container parentView, Locale clientLocale)
            throws FigureAdaptorException {
        // The widget is stored before createFigure, because the default createFigure reads its
        // type.
        setWidget(aWidget);
        final Figure aFigure = createFigure(parentView);
        // The selection paths are captured from the selection broker at inflate time, not tracked
        // afterwards.
        aFigure.setAttribute("CurrentSelectedTreeItemPath", GraphHelper.getTreeItemPath(getUserInterfaceServices().getGenericServices().IGenericServices_getSelectionBroker()));
        aFigure.setAttribute("CurrentSelectedTreeItemDisplayPath", GraphHelper.getCETreeItemDisplayPath(getUserInterfaceServices().getGenericServices().IGenericServices_getSelectionBroker()));
        setFigure(aFigure);

        // Sizes the figure to the widget's rectangle before any attributes are copied.
        getFigure().displayBox(aWidget.getRectangle());

        // Set before the property copy, so a widget property keyed "Locale" would replace it.
        aFigure.setAttribute("Locale", clientLocale);

        setFigureAttributesFromWidgetProperties();

        final Integer widgetID = (Integer)aWidget.getProperties().get(
                "ID");
        // A widget without an ID is still inflated but is not recorded, so later lookups in the
        // map cannot find its figure.
        if (widgetID != null) {
            widgetIDToFigureMap.put(widgetID, aFigure);
        }

        // Children are inflated after the parent is registered in the map; the default does
        // nothing.
        inflateChildWidgets(aWidget, aFigure, widgetIDToFigureMap, parentView);

        return aFigure;
    }

    protected void inflateChildWidgets(ESEWidget widget, Figure figure,
            HashMap<Integer,Figure> widgetIDToFigureMap, Container parentView) throws FigureAdaptorException {
        // default implementation has no child widgets; subclasses may override
    }
    
    public abstract Class getFigureClass();

    public ESEWidget deflate(Figure aFigure, int widgetID,
            HashMap figureToWidgetIDMap, ESEModuleID moduleId)
            throws FigureAdaptorException {
    	// The short form always passes saveEM as true.
    	return deflate(aFigure, widgetID, figureToWidgetIDMap, moduleId, true);
    }
    
    public ESEWidget deflate(Figure aFigure, int widgetID,
            HashMap figureToWidgetIDMap, ESEModuleID moduleId, boolean saveEM)
            throws FigureAdaptorException {
        setFigure(aFigure);
        String widgetType = getWidgetType();
        // Set before the properties are read, so the ModuleID attribute is in place for
        // getWidgetPropertiesFromFigure.
        aFigure.setAttribute("ModuleID", moduleId);
        final Rectangle rect = createRectangleFromFigure();
        final Map properties = getWidgetPropertiesFromFigure(saveEM);
        final Integer integerWidgetID = new Integer(widgetID);
        // Any ID read from the figure's attributes is replaced by the widgetID argument, for
        // example 9 rather than 5.
        properties.put("ID", integerWidgetID);
        final List<ESEWidget> childWidgets = deflateChildWidgetsFromFigure(aFigure,
                widgetID, figureToWidgetIDMap, moduleId, saveEM);
        ESEWidget aWidget = new ESEWidget(widgetType, rect, properties,
                childWidgets);
        setWidget(aWidget);
        // Records the figure's ID for the postProcessWidget stage.
        figureToWidgetIDMap.put(aFigure, integerWidgetID);
        return getWidget();
    }

    protected List<ESEWidget> deflateChildWidgetsFromFigure(Figure aFigure,
            int widgetID, HashMap figureToWidgetIDMap, ESEModuleID moduleId, boolean saveEM)
            throws FigureAdaptorException {
        // Leaf figures have no children; the returned list is empty and cannot be modified.
        return Collections.emptyList();
    }

    public void postProcessFigure(HashMap widgetIDToFigureMap)
			throws FigureAdaptorException {
    	// Every figure that goes through post-processing is marked as able to carry links;
    	// overrides must call super to keep this.
    	fFigure.setAttribute("CanHaveLinks", "CanHaveLinks");
	}

    public ESEWidget postProcessWidget(HashMap figureToWidgetIDMap)
			throws FigureAdaptorException {
		return getWidget();
	}

    public Figure createFigure(Container parentView) {
        return new StubFigure(getWidget().getType());
    }

    public abstract String getWidgetType();

    protected Figure getFigure() {
        return fFigure;
    }

    protected void setFigure(Figure aFigure) {
        fFigure = aFigure;
    }

    protected ESEWidget getWidget() {
        return fWidget;
    }

    protected void setWidget(ESEWidget aWidget) {
        fWidget = aWidget;
    }

    protected void setFigureAttributesFromWidgetProperties()
            throws FigureAdaptorException {
        ESEWidget aWidget = getWidget();
        Figure aFigure = getFigure();
        Map widgetPropertiesMap = aWidget.getProperties();

        // Only live widget types, for example "LiveAlert", get the refresh frequency and
        // historical range attributes.
        if (aWidget.getType().startsWith("Live")) {
        	// save frequency
        	Object frequency = widgetPropertiesMap.get("Frequency");
        	if(frequency != null){
        		aFigure.setAttribute("Frequency",frequency);
        	}
        	HistoricalQueryRange historicalQueryRange = (HistoricalQueryRange)
						widgetPropertiesMap.get("HistoricalQueryRange");
			if (historicalQueryRange != null) {
				aFigure.setAttribute("HistoricalQueryRange",
						historicalQueryRange);
			}
        }
        if (widgetPropertiesMap.size() > 0) {
            Iterator propertyKeysIterator = widgetPropertiesMap.keySet()
                    .iterator();
            while (propertyKeysIterator.hasNext()) {
                String key = (String)propertyKeysIterator.next();
                Object value = widgetPropertiesMap.get(key);

                // Only exact LocalizedStringMap instances are flattened, using the JVM default
                // locale rather than the client locale given to inflate.
                if (value != null &&  LocalizedStringMap.class.equals(value.getClass())) {
                    LocalizedStringMap textMap = (LocalizedStringMap)value;
                    value = textMap.getString(Locale.getDefault());
                }
                // Null values are copied as well, so the attribute is set to null.
                aFigure.setAttribute(key, value);
            }
        }
        // The background is always set, even when null, while the border is set only when present.
        aFigure.setAttribute("__Background__", aWidget.getBackground());

        if (aWidget.getBorder() != null) {
            aFigure.setAttribute("Border", aWidget.getBorder());
        }
    }

    protected Map getWidgetPropertiesFromFigure() throws FigureAdaptorException {
        return getWidgetPropertiesFromFigure(true);
    }
    
    protected Map getWidgetPropertiesFromFigure(boolean saveEM) throws FigureAdaptorException {
        HashMap properties = new HashMap();    
        Figure aFigure = getFigure();
        // Only attribute names listed in kAllAttributeConstants become widget properties, and null
        // attributes are left out.
        for (int i = 0; i < kAllAttributeConstants.length; i++) {
            String propertyName = kAllAttributeConstants[i];
            Object propertyValue = aFigure.getAttribute(propertyName);
            if (propertyValue != null) {
                
                if(propertyName.equals("LinkList")) {
                    CustomLinks linksObj = (CustomLinks) propertyValue;
                    if(linksObj!=null) {
                        DashboardLink[] dashBoardLinks = linksObj.getDashboardLinks();
                        WebURLType[] webUrlType = linksObj.getWebURLLinks();
                        Object defaultLink = linksObj.getDefaultLink();
                        // if all links are empty we don't need persist it
                        if(dashBoardLinks.length<1 && webUrlType.length<1 && defaultLink==null) {
                            continue;
                        }
                    }
                }
                
                if(!shouldSkipAttribute(propertyName, saveEM)) {
                    properties.put(propertyName, propertyValue);
                }
            }
        }
        return properties;
    }

    /**
     * The default keeps every attribute; subclasses can use saveEM to drop some.
     */
    protected boolean shouldSkipAttribute( String attributeName, boolean saveEM) {
    	return false;
    }
    
    protected Rectangle createRectangleFromFigure() throws FigureAdaptorException {
        Figure aFigure = getFigure();
        return aFigure.displayBox();
    }

    /**
     * Builds a new widget with the same type, rectangle and child list. The widget's own
     * properties are applied last and win on key clashes, so {TextAlign=1} merged into
     * {TextAlign=0, ID=3} gives {TextAlign=0, ID=3}.
     */
    protected ESEWidget addPropertiesToWidget(ESEWidget widget,
            Map properties) throws FigureAdaptorException {
        Map combinedProperties = new HashMap();
        combinedProperties.putAll(properties);
        combinedProperties.putAll(widget.getProperties());
        return new ESEWidget(widget.getType(), widget.getRectangle(),
                combinedProperties, widget.getWidgetList());
    }
}
