/*
 * Veto callback: its boolean answer becomes the event manager's veto result for the event.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import com.tomsawyer.util.event.TSVetoableChangeListener;

public interface AppMapVetoableModelChangeListener extends TSVetoableChangeListener
{
    boolean modelChanging(AppMapModelChangeEvent e);

}
