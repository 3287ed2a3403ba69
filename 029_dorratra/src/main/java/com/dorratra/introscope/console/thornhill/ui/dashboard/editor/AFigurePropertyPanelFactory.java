/*
 * Defines a factory that reports through isFigureSupported whether it handles a figure, and builds
 * that figure's property panel in createPanel.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

import java.awt.Component;

public abstract class AFigurePropertyPanelFactory {
    
	public abstract ADataViewingWidgetPropertyPanel createPanel(IUserInterfaceServices userInterfaceServices, Component parentComponent, Figure originalFigure, ThornhillDomain domain);

	public abstract boolean isFigureSupported(Figure figure);
	
}
