package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

import java.util.EventObject;

/**
 * An event carrying the currently selected Thornhill items.
 */
public class ThornhillItemSelectionEvent
    extends EventObject {

	private static final long serialVersionUID = 6222233390114709162L;

	// ==============================
    // ===== Instance Variables =====
    // ==============================

    /** The selected items. */
    private IThornhillItem[] fSelectedItems;

    // ===========================
    // ===== Constructors ========
    // ===========================


    /**
     * Constructor.
     *
     *  @param source The object reporting the event.
     *  @param selectedItems The selected items.
     */
    public ThornhillItemSelectionEvent (
        Object         source,
        IThornhillItem[] selectedItems) {
        
        super (source);
        // The array is stored as given, without copying, and getSelectedItems returns that same
        // array. Any change the caller makes to it afterwards is visible to every listener.
        fSelectedItems = selectedItems;
    }

    // ===========================
    // ===== Getters / Setters ===
    // ===========================

    /**
     * Get the selected items.
     *
     * @return the selected items
     */
    public IThornhillItem[] getSelectedItems () {
        return fSelectedItems;
    }

}
