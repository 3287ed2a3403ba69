package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import com.tomsawyer.util.event.TSBaseEventManager;
import com.tomsawyer.util.event.TSEvent;
import com.tomsawyer.util.event.TSVetoableChangeListener;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;

import java.util.EventListener;

/**
 * Event manager limited to AppMapModelChangeEvent. Listeners are registered per source object and
 * type mask, and any other listener or event class is rejected when an event is delivered.
 */
public class AppMapModelEventManager extends TSBaseEventManager
{
	private static final long serialVersionUID = 6840263460276606607L;

	protected void registerDefaultEventClasses()
    {
        this.registerEventClass(AppMapModelChangeEvent.class);
    }

    /**
     * Adds the specified object which will receive model change event
     * notifications.
     * 
     * @param source
     *            the model that the listener wants to follow.
     * @param listener
     *            the object of type <code>AppMapModelChangeListener</code> to
     *            receive notifications.
     * @param type
     *            the type of state change defined in
     *            <code>AppMapModelChangeEvent</code>.
     */
    public void addModelChangeListener(Object source, EventListener listener, long type)
    {
        this.addListener(source, listener, type, AppMapModelChangeEvent.class);
    }

    /**
     * Adds an object which will receive model change event notifications. The
     * object will receive notifications about all changes state of the model
     * object.
     * 
     * @param source
     *            the <code>ApplicationGraph</code> that the listener wants to
     *            follow.
     * @param listener
     *            the object of type <code>AppMapModelChangeListener</code> to
     *            receive notifications.
     */
    public void addModelChangeListener(Object source, AppMapModelChangeListener listener)
    {
        // As a long, -1 has every bit set, so this registers the listener under the full type
        // mask.
        this.addModelChangeListener(source, listener, -1);
    }

    /**
     * Removes the specified object from the receiving notifications about the
     * changes to the specified model element.
     * 
     * @param source
     *            the model that the listener wants to follow.
     * @param listener
     *            the object to remove
     */
    public void removeModelChangeListener(Object source, AppMapModelChangeListener listener)
    {
        // Uses the same -1 mask as the two-argument add, so the two calls work as a pair.
        this.removeModelChangeListener(source, listener, -1);
    }

    public void removeModelChangeListener(Object source, EventListener listener, long type)
    {
        this.removeListener(source, listener, type, AppMapModelChangeEvent.class);
    }

    /**
     * Removes all of the model change listeners for the specified model.
     * 
     * @param source
     *            the <code>ApplicationGraph</code> whose listeners are to be
     *            removed.
     */
    public void removeAllModelChangeListeners(Object source)
    {
        // The -1 mask covers every type bit, so all change listeners for the source are targeted.
        this.removeAllModelChangeListeners(source, -1);
    }

    /**
     * Removes all the model change listeners for the object with the specified
     * type.
     * 
     * @param source
     *            the object whose listeners are to be removed.
     * @param listenerType
     *            the type of the listener to be removed
     */
    public void removeAllModelChangeListeners(Object source, long listenerType)
    {
        this.removeAllListeners(source, listenerType, AppMapModelChangeEvent.class);
    }
    
    protected void fireNotification(EventListener listener, TSEvent event)
    {
        // A listener registered through the EventListener overload must still implement
        // AppMapModelChangeListener, or delivery throws IllegalArgumentException. The second
        // message reports an event of the wrong class.
        if (listener instanceof AppMapModelChangeListener && event instanceof AppMapModelChangeEvent)
            ((AppMapModelChangeListener) listener).modelChanged((AppMapModelChangeEvent) event);
        else if (!(listener instanceof AppMapModelChangeListener))
            throw new IllegalArgumentException(Messages.getString("AppMapModelEventManager.ListenerIllegalArgumentException_Log")); // NOI18N
        else
            throw new IllegalArgumentException(Messages.getString("AppMapModelEventManager.EventIllegalArgumentException_Log")); // NOI18N
    }

    /*
     * (non-Javadoc)
     * @see com.tomsawyer.util.event.TSBaseEventManager#fireVeto(com.tomsawyer.util.event.TSVetoableChangeListener,
     *      com.tomsawyer.util.event.TSEvent)
     */
    protected boolean fireVeto(TSVetoableChangeListener listener, TSEvent event)
    {
        // Any other listener or event pairing throws instead of returning a result, so such a
        // change is neither allowed nor vetoed quietly.
        if (listener instanceof AppMapVetoableModelChangeListener && event instanceof AppMapModelChangeEvent)
            return ((AppMapVetoableModelChangeListener) listener).modelChanging((AppMapModelChangeEvent) event);

        throw new IllegalArgumentException(Messages.getString("AppMapModelEventManager.WrongEventClassException_Log")); // NOI18N
    }

    /**
     * Model change listener which discards model referencing by the event
     * manager.
     * <p>
     * Instances of this class track AppMapModelChangeListeners in the event
     * manager and remove the models referenced in change events from the
     * manager.
     * 
     */
    class DiscardListener extends AppMapModelChangeAdapter
    {
        /**
         * Constructor
         */
        public DiscardListener()
        {
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dorratra.introscope.console.thornhill.ui.appmap.model.event.AppMapModelChangeAdapter#modelChanged(com.dorratra.introscope.console.thornhill.ui.appmap.model.event.AppMapModelChangeEventData)
         */
        public void modelChanged(AppMapModelChangeEventData eventData)
        {
        	// Every change item, including each item of a group event, passes its source object to
        	// eventSourceDiscarded.
        	AppMapModelEventManager.this.eventSourceDiscarded(eventData.getSource());
        }

    } // DiscardListener

}
