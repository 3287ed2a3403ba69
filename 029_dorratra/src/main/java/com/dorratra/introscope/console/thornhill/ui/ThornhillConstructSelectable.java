package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * Selectable wrapper around a construct. It offers a delete action and exposes the construct as a
 * property.
 */
public class ThornhillConstructSelectable extends AThornhillItemSelectable {

	/*
	 *  The keys. 
	 *  Action Keys
	 */
	public static final String kDeleteConstructActionKey = "DeleteConstructAction"; //$NON-NLS-1$
	
	/*
	 *  Property Keys
	 */
	public static final String kThornhillConstructPropertyKey = "ThornhillConstructProperty"; //$NON-NLS-1$
	
	public static final String kReferencedThornhillItemsPropertyKey = "ReferencedThornhillItemsProperty"; //$NON-NLS-1$

	
	public ThornhillConstructSelectable(
		AThornhillConstruct thornhillConstruct,
		IGenericServices genericServices,
		Component parentComponent, 
		AConstructManagerUserInterface constructUI) {
		super(thornhillConstruct, genericServices, parentComponent, constructUI);
	}
	
	
	/**
	 * Does not consult the superclass. Delete is the only action reported here, matching
	 * getAction, which returns null for every other key.
	 */
	public boolean hasAction(String actionKey) {
		if (actionKey.equals(kDeleteConstructActionKey)) {
			return true;
		}
		return false;
	}

	public IExtendedAction getAction(String actionKey) {
		if (actionKey.equals(kDeleteConstructActionKey)) {
			// The action comes from the construct's manager UI. The dialog is parented on the
			// component given at construction.
			return getConstructUI().getConfirmAndDestroyConstructAction(getParentComponent(), getThornhillConstruct());
		} else {
			return null;
		}
	}

	/*
	 *  Methods.
	 */
	 
	protected AThornhillConstruct getThornhillConstruct() {
		// The cast holds because the constructor only accepts an AThornhillConstruct as the user
		// object.
		return (AThornhillConstruct) getUserObject();
	}
	 
	protected AConstructManagerUserInterface getConstructUI() {
		return (AConstructManagerUserInterface) getManagerUI();
	}
	 
	/**
	 * Provides the properties in addition to those supplied by the superclass:
	 * <DL>
	 * <DT><CODE>ThornhillConstructProperty</CODE></DT>
	 * <DD><CODE>AThornhillConstruct - </CODE>This construct</DD>
	 * </DL>
	 * These properties are useful in a renderer that has a reference to
	 * an instance of this type.
	 */
	public Object getProperty(String propertyKey) {
		// Any other key, including kReferencedThornhillItemsPropertyKey, is left to the
		// superclass.
		if (kThornhillConstructPropertyKey.equals(propertyKey))
			return getUserObject();
		return super.getProperty(propertyKey);
	}
	/**
	 * The <CODE>hasProperty()</CODE> result reflects the result of 
	 * <CODE>getProperty()</CODE>.
	 */
	public boolean hasProperty(String propertyKey) {
		// Must stay in step with getProperty. A key answered there must be reported here too.
		if (kThornhillConstructPropertyKey.equals(propertyKey) || super.hasProperty(propertyKey)) {
			return true;
		}
		else {
			return false;
		}
	}
}
