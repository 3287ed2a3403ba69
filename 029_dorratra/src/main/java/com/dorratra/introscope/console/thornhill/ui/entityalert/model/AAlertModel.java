package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Base of the alert models the UI components use to get information.
 * Keeps the registered listeners and notifies them of model changes.
 */
public abstract class AAlertModel
{
	private List<AAlertModelListener> fModelListeners = new ArrayList<AAlertModelListener>();
	
	public AAlertModel()
	{
		super();
	}
	
	public synchronized void addModelListener( AAlertModelListener listener )
	{
		fModelListeners.add( listener );
	}
	
	public synchronized void removeModelListener( AAlertModelListener listener )
	{
		fModelListeners.remove( listener );
	}
	
	public synchronized void clearModelListeners ()
	{
		fModelListeners.clear();
	}
	
	/**
	 * This notifier must be called immediately BEFORE a change
	 * to this model takes place.   
	 */
	public void notifyModelPreChange()
	{
		// Runs synchronously on the calling thread, so listeners see the model before it changes.
		notifyModelPreChangeSync();
	}
	
    private synchronized void notifyModelPreChangeSync()
	{
		for ( AAlertModelListener listener : fModelListeners )
		{
			listener.noticeModelPreChange();
		}
	}
    
	/**
	 * This notifier must be called immediately AFTER a change
	 * to this model takes place.  Listeners are notified on the
	 * event dispatch thread.
	 */
	public synchronized void notifyModelChanged()
	{
	    // Delivery is deferred to the event dispatch thread, so listeners may run after further
	    // changes have been made.
	    SwingUtilities.invokeLater(new Runnable()
            {
				public void run()
				{
					notifyModelChangedSync();
				}
	        });
	}

    /**
     * The list is iterated directly, so listeners must not add or remove listeners from inside
     * their callback.
     */
    private synchronized void notifyModelChangedSync()
	{
		for ( AAlertModelListener listener : fModelListeners )
		{
			listener.noticeModelChanged();
		}
	}
    
}
