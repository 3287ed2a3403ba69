package com.dorratra.introscope.spec.server.beans.systemmodel;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

/**
 * Base class for system component notification callbacks.
 * Provides empty default implementations of noticeException() and
 * initialMatchesFinished().
 *
 */
public abstract class ASystemComponentNotification {

    /**
     * implementation for data added by covering the array add.
     */
    @SuppressWarnings("unchecked")
    public void dataAdded( Collection dataset ) 
	throws ConnectionException
    {
        // toArray with a zero-length typed array returns a new SystemComponent[] of the right
        // size, so the cast holds. An element of any other type makes toArray throw
        // ArrayStoreException, and an empty collection yields an empty array.
        systemComponentsAdded( ( SystemComponent[])  dataset.toArray(new SystemComponent[0]));
    }

    /**
     * implementation for data removed by covering the array remove.
     */
    @SuppressWarnings("unchecked")
    public void dataRemoved( Collection dataset )
   	throws ConnectionException
    {
        systemComponentsRemoved( ( SystemComponent[])  dataset.toArray(new SystemComponent[0]));
    }

    /**
     * implementation for data changed by covering the array change.
     */
    @SuppressWarnings("unchecked")
    public void dataChanged( Collection dataset ) 
	throws ConnectionException
    {
        systemComponentsChanged( ( SystemComponent[])  dataset.toArray(new SystemComponent[0]));
    }

    /**
     * Empty default implementation. Implement if your derived class need
     * notification about the end of the initial matches. 
     */
    public void initialMatchesFinished() 
	throws ConnectionException
    {        /* Empty default impl. */ }

    
    /**
     * Like initialMatchesFinished, the default is empty, so a reported exception is dropped unless
     * a subclass overrides this.
     */
    public void noticeException(final Exception e)
    throws ConnectionException
    {
    	/* Empty default implementation. */
    }
    
    /**
     * Each notification arrives here as an array, which may be empty.
     */
    public abstract void	systemComponentsAdded(
        final SystemComponent[] dataset			);

	public abstract void 	systemComponentsRemoved(
		final SystemComponent[] dataset			);
    
	public abstract void 	systemComponentsChanged(
		final SystemComponent[]	dataset			);

}
