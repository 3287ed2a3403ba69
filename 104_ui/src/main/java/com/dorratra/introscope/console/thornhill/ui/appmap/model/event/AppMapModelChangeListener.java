/*
 * Receives each model change event the event manager delivers to it.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import java.util.EventListener;

public interface AppMapModelChangeListener extends EventListener
{
    void modelChanged(AppMapModelChangeEvent e);

}
