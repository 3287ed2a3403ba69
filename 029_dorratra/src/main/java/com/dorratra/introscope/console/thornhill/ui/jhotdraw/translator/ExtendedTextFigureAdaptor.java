/*
 * Translates "Label" widgets to ExtendedTextFigure and back, adding text, alignment and wrapping
 * on top of the base FigureAdaptor conversion. postProcessFigure runs against the figure that the
 * base inflate already built; it reads the widget's Text, TextAlign and WrapText properties and
 * applies them to that figure. postProcessWidget runs against the widget that deflate produced and
 * writes the same three properties into a replacement widget. The widget's LocalizedStringMap
 * rides on the figure as the LocalizedText attribute, so the other locales are still there when
 * the figure is turned back into a widget.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.ExtendedTextFigure;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts an ExtendedTextFigure to an ESEWidget. 
 */
public class ExtendedTextFigureAdaptor extends FigureAdaptor implements
        KESEWidgetTypes {
	
    @Override
	public void postProcessFigure(HashMap widgetIDToFigureMap) throws FigureAdaptorException {
		super.postProcessFigure(widgetIDToFigureMap);
        ExtendedTextFigure textFigure = (ExtendedTextFigure)getFigure();
    	ESEWidget aWidget = getWidget();
    	Map widgetProperties = aWidget.getProperties();
        // The Text property is expected to hold a LocalizedStringMap; only its default string is
        // shown in the figure.
        LocalizedStringMap textMap = (LocalizedStringMap) widgetProperties.get("Text");

        // Set the map so that locale information doesn't get lost
        // from editing a shape.
        textFigure.setAttribute("LocalizedText", textMap);
    	// Use the map's default string as the figure text
    	String text = textMap.getString();
    	
        // TextAlign is read as an Integer, matching the Integer that postProcessWidget writes.
        Integer alignment = (Integer)widgetProperties.get("TextAlign");
        if (alignment != null) {
        	textFigure.setAlignment(alignment);
        }

        // WrapText is stored as a string; Boolean.valueOf gives true only for "true" in any letter
        // case, so "yes" turns wrapping off.
        String wrapText = (String)widgetProperties.get("WrapText");
        if (wrapText != null) {
            textFigure.setWrapText(Boolean.valueOf(wrapText));
        } else if (wrapText == null) {
            // Without a wrap property, text is not wrapped
            textFigure.setWrapText(false);
        }
        
        // Alignment and wrapping have already been applied to the figure when this exception is
        // thrown.
        if (text == null) {
        	throw new FigureAdaptorException(Messages.getString("ExtendedTextFigureAdaptor.MissingTextException_Log"));
        }
        textFigure.setText(text);
	}

	@Override
	public ESEWidget postProcessWidget(HashMap figureToWidgetIDMap)
			throws FigureAdaptorException {
		super.postProcessWidget(figureToWidgetIDMap);

    	Assertion.wilyAssert(getFigure() instanceof ExtendedTextFigure);
        ExtendedTextFigure textFigure = (ExtendedTextFigure)getFigure();
        Map newWidgetProperties = new HashMap();
        LocalizedStringMap textMap = (LocalizedStringMap)textFigure.getAttribute("LocalizedText");
        LocalizedStringMap textMapClone;
        // A figure without a LocalizedText attribute gets a fresh empty map; otherwise a clone of
        // its map is used.
        if (textMap == null) {
        	textMapClone = new LocalizedStringMap();
        } else {
        	textMapClone = textMap.clone();
        }
        // The figure's current text, possibly edited, is added to the map before it is stored as
        // Text.
        textMapClone.addString(textFigure.getText());
        newWidgetProperties.put("Text", textMapClone);
        newWidgetProperties.put("TextAlign", new Integer(textFigure.getAlignment()));
        if (textFigure.getWrapText()) {
            newWidgetProperties.put("WrapText", Boolean.TRUE.toString());
        } else {
            newWidgetProperties.put("WrapText", Boolean.FALSE.toString());
        }
        // addPropertiesToWidget lets the widget's existing values win, so any key deflate already
        // set is kept over the one built here.
        ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
        setWidget(resultWidget);
		return resultWidget;
	}

    @Override
	public Figure createFigure(Container parentView) {
        return new ExtendedTextFigure();
    }

    @Override
	public String getWidgetType() {
        return "Label";
    }

    @Override
	public Class getFigureClass() {
        return ExtendedTextFigure.class;
    }
    
    
}
