/*
 * Defines the contract for turning one event's data into a Swing component that displays it.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.api;

import com.dorratra.introscope.spec.server.beans.event.IEventData;

import javax.swing.JComponent;

public abstract class AEventViewer
{
    
    public abstract JComponent getEventViewer (IEventData data);
}
