package com.dorratra.introscope.console.thornhill.ui.locmap;

import java.util.EventListener;

/**
 * Receives data model-related change events
 */
public interface ILocMapDataModelListener extends EventListener {
    /**
     * The listener must handle the event sent by a data model
     * @param evt Data model event
     */
	public void dataModelChanged(LocMapDataModelEvent evt);
}
