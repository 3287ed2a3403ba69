package com.dorratra.introscope.console.thornhill.ui.util;

/**
 * A listener invoked when something in Thornhill is selected.
 *
 */
public interface IThornhillItemSelectionListener
{
    /**
     * Called when a Thornhill selection event occurs.
     *
     * @param thornhillSelectionEvent The ThornhillItemSelectionEvent with information
     * about the event that has occurred.
     */
    public void IThornhillItemSelectionListener_valueChanged (
        ThornhillItemSelectionEvent thornhillSelectionEvent);
}
