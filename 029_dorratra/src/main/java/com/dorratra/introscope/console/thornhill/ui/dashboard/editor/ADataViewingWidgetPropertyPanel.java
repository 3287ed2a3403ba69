/*
 * Serves as the abstract base for one tab of figure property editing. It keeps the generic
 * services, the parent component and the figure being edited. Subclasses supply a localized title,
 * the edited values as key-value pairs, which keys they may change, and validation with constraint
 * flags.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;

import javax.swing.JPanel;

public abstract class ADataViewingWidgetPropertyPanel extends JPanel implements IValidatable, KFigureAttributeConstants, KThornhillUserInterfaceConstants, KCoreCommonStringsKeys, KThornhillConsoleStringsKeys {
    
	private IGenericServices fGenericServices;
	private Component        fParentComponent;

	private Figure fOriginalFigure;
	
	public ADataViewingWidgetPropertyPanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure) {
		fGenericServices = genericServices;
		fParentComponent = parentComponent;
		fOriginalFigure = originalFigure;

	}

	protected Figure getOriginalFigure() {
		return fOriginalFigure;
	}
	
	protected Component getParentComponent() {
		return fParentComponent;
	}

	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}

	/**
	 * Default teardown does nothing; subclasses that hold resources override it.
	 */
	public void tearDownPropertyPanel() {}



	protected IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	public abstract String getLocalizedTitle();
	
	/**
	 * Returns the values the panel currently shows, each keyed by a figure attribute name.
	 */
	public abstract KeyValuePair[] getProperties();
	
	public abstract boolean canEditProperty(String propertyKey);
	
	
	
	/**
	 * The no-argument form validates with flags 0, so subclasses implement only the flagged
	 * version.
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}
	
	public abstract void IValidatable_validate(int validationConstraintFlags) throws ValidationException;
	
	
}
