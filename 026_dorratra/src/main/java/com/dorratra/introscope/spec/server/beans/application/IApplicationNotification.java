package com.dorratra.introscope.spec.server.beans.application;

/**
 * Provides methods to be called when applications are added, removed or changed.
 */
public interface IApplicationNotification
{
	/** Called when one or more Applications have been added. */
	public void applicationsAdded(final Application[] applications);

	/** Called when one or more Applications have been removed. */
	public void applicationsRemoved(final Application[] applications);

	/** Called when one or more Applications have changed. */
	public void applicationsChanged(final Application[] applications);
	
	/**
     * Called to indicate we have finished sending out the first batch of matching applications
     */
    public void initialMatchesFinished();
    
    /** Called when an exception occurs. */
	public void noticeException(final Exception ex);
}
