/*
 * Selectable for a bundled construct that adds a copy action to the delete action and properties
 * of ThornhillConstructSelectable. hasAction and getAction test the copy key first and defer to
 * the superclass otherwise. The copy action comes from the manager UI, cast to
 * ABundledConstructManagerUserInterface, given the parent component and the construct.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillBundledConstructSelectable extends ThornhillConstructSelectable {

	// Action Keys
	public static final String kCopyBundledConstructAction = "CopyBundledConstructAction"; //$NON-NLS-1$

	// Property Keys
	public static final String kMetricGroupingPropertyKey = "MetricGroupingProperty"; //$NON-NLS-1$

	public ThornhillBundledConstructSelectable(AThornhillBundledConstruct thornhillBundledConstruct, IGenericServices genericServices, Component parentComponent, ABundledConstructManagerUserInterface bundledConstructUI) {
		super(thornhillBundledConstruct, genericServices, parentComponent, bundledConstructUI);
	}

	public boolean hasAction(String actionKey) {
		// Copy
		boolean handled = actionKey.equals(kCopyBundledConstructAction);
		if (handled) {
			return true;
		} else {
			return super.hasAction(actionKey);
		}
	}

	/**
	 * If the bundled UI returns null for the copy key, super.getAction is consulted, and it
	 * returns null for any key except delete.
	 */
	public IExtendedAction getAction(String actionKey) {
		// Copy
		IExtendedAction action = null;
		if (actionKey.equals(kCopyBundledConstructAction)) {
			action = getBundledConstructUI().getPromptAndCloneConstructAction(
					getParentComponent(), getThornhillBundledConstruct());
		}

		// If Extended Action Null - Pass to Super's Handler
		return (action == null) ? super.getAction(actionKey) : action;
	}

	protected AllManagersHandle getAllManagersHandle() {
		return getManagerUI().getThornhillUserInterface().getAllManagersHandle();
	}

	/**
	 * The cast relies on the user object being the AThornhillBundledConstruct handed to the
	 * constructor.
	 */
	protected AThornhillBundledConstruct getThornhillBundledConstruct() {
		return (AThornhillBundledConstruct) getUserObject();
	}

	/**
	 * The constructor accepts only an ABundledConstructManagerUserInterface, so this cast holds as
	 * long as getManagerUI returns the one passed in.
	 */
	protected ABundledConstructManagerUserInterface getBundledConstructUI() {
		return (ABundledConstructManagerUserInterface) getManagerUI();
	}

}
