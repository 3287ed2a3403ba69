/*
 * Adds a copy-bundle action to the generic construct selectable for bundles and leaves every other
 * action key to the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ThornhillConstructSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillBundleSelectable extends ThornhillConstructSelectable {
    public static final String kCopyBundleActionKey = "CopyBundleAction";

    public ThornhillBundleSelectable(ThornhillBundle thornhillBundle, IGenericServices genericServices, Component parentComponent, BundleManagerUserInterface bundleUI) {
        super(thornhillBundle, genericServices, parentComponent, bundleUI);
    }

    /**
     * Reports the copy key itself and otherwise asks the superclass.
     */
    public boolean hasAction(String actionKey) {
        boolean hasAction = actionKey.equals(kCopyBundleActionKey);
        return hasAction ? true : super.hasAction(actionKey);
    }


    
	/**
	 * Copying is disabled for app map config bundles; every other key reports enabled without
	 * consulting the superclass.
	 */
	public boolean isActionEnabled(String actionKey) {	
		if(actionKey.equals(kCopyBundleActionKey)) {
			return (!getThornhillBundle().isAppMapConfigBundle());
		}
		return true;
	}



    /**
     * Falls back to the superclass when the key is different or when the bundle UI returns no
     * clone action.
     */
    public IExtendedAction getAction(String actionKey) {
		IExtendedAction action = null;
        if (actionKey.equals(kCopyBundleActionKey)) {
            action = getBundleUI().getPromptAndCloneBundleAction(getParentComponent(), getThornhillBundle());
        }
        return action == null ? super.getAction(actionKey) : action;
    }



    protected ThornhillBundle getThornhillBundle() {
        return (ThornhillBundle)getUserObject();
    }
    
    /**
     * The cast relies on the manager UI being the BundleManagerUserInterface the constructor
     * received.
     */
    protected BundleManagerUserInterface getBundleUI() {
    	return (BundleManagerUserInterface)getManagerUI();
    }
}
