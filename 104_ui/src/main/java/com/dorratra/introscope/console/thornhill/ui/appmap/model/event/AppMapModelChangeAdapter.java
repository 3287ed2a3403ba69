/*
 * Splits model change events into single event data items and forwards each one to an overridable
 * per-item hook, whose default does nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import com.tomsawyer.util.event.TSGroupEventData;

import java.util.Iterator;

public class AppMapModelChangeAdapter implements AppMapModelChangeListener
{
    /*
     * (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.appmap.model.event.AppMapModelChangeListener#modelChanged(com.dorratra.introscope.console.thornhill.ui.appmap.model.event.AppMapModelChangeEvent)
     */
    public void modelChanged(AppMapModelChangeEvent e)
    {
        if (e.isGroupEvent())
        {
            // A group event carries a list of items; each must be an AppMapModelChangeEventData or
            // the cast throws ClassCastException.
            for (Iterator iter = ((TSGroupEventData) e.getData()).getDataList().iterator(); iter.hasNext();)
            {
                modelChanged((AppMapModelChangeEventData) iter.next());
            }
        }
        else
            modelChanged((AppMapModelChangeEventData) e.getData());
    }

	public void modelChanged(AppMapModelChangeEventData eventData)
	{

	}

} // AppMapModelChangeAdapter
