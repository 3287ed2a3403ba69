/*
 * Abstract contract that lets one ItemType plug its manager UI, construct filter and console menu
 * actions into the Thornhill console; subclasses supply every piece except the manager, which is
 * always reached through the manager UI.
 */
package com.dorratra.introscope.console.thornhill;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.type.ItemType;

import java.awt.Component;

import javax.swing.AbstractAction;

/**
 * <p>
 * ABundledConstructContributor holds the manager UI, construct filter and menu
 * actions for a certain type of ItemType.
 * </p>
 */
public abstract class ABundledConstructContributor {

    public abstract void init(ThornhillUserInterface.GenericServices genericServices, ThornhillUserInterface thornhillUserInterface, AllManagersHandle managers);

	public abstract ItemType getItemType();

	public abstract ABundledConstructManagerUserInterface getManagerUI();
    
    /**
     * Final, so the manager is never stored separately; each call asks getManagerUI afresh, and a
     * null UI makes this throw a NullPointerException.
     */
    public final ABundledConstructTrackingConsoleManager getManager() {
        return getManagerUI().getBundledConstructTrackingConsoleManager();
    }

    /**
     * The filter depends on the given parent descriptor and user interface, so subclasses may
     * return a different filter for each parent.
     */
    public abstract IConstructFilter getConstructFilter(IDescriptor parent, ThornhillUserInterface tui);

    public abstract AbstractAction[] getConsoleMenuActions(Component component);

	public abstract String[] getSelectableActions();

}
