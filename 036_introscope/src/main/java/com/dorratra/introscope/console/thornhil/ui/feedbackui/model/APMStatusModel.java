package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.apm.em.monitor.isengard.notification.IClusterNotificationCallbackHandler;
import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IClusterModelChangeListener;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the latest cluster configuration and forwards cluster notifications to the registered
 * listeners. Collector updates are serialized on fLock.
 */
public class APMStatusModel implements IClusterNotificationCallbackHandler
{
	private ClusterConfig fClusterConfig = null;
	/**
	 * Copy-on-write lets a listener add or remove listeners while a notification loop runs; each
	 * loop walks a snapshot.
	 */
	private List<IClusterModelChangeListener> fModelChangeListeners = new CopyOnWriteArrayList<IClusterModelChangeListener>();
	private String fExceptionMessage = null;
	private String fStatusMessage;
	public Object fLock = new Object();
	
	private static final int kRemoved = 0;
	private static final int kAdded = 1;
	private static final int kChanged = 2;
	private static final int kInitialConfigRecieved = 3;
	
	public APMStatusModel() {
		
	}
	
	public APMStatusModel(String statusMessage) {
		this();
		fStatusMessage = statusMessage;
	}
	
	/**
	 * Add new change listeners
	 * @param modChangeListener
	 */
	public void addModelChangeListener(IClusterModelChangeListener modChangeListener)
	{
		// There is no duplicate check, so a listener added twice is notified twice per event.
		fModelChangeListeners.add(modChangeListener);
	}
	
	/**
	 * Remove an existing change listener
	 * @param modChangeListener
	 */
	public void removeModelChangeListener(IClusterModelChangeListener modChangeListener)
	{
		fModelChangeListeners.remove(modChangeListener);
	}
	
	/**
	 * Clear all existing change listeners and the exception message
	 */
	public void clear()
	{
		// This drops every listener too, so after closing no earlier listener hears further events
		// until it registers again.
		fModelChangeListeners.clear();
		fExceptionMessage = null;
	}
	
	/**
	 * Sets the Exception Message to be displayed in an exception scenario
	 * @param exceptionMessage
	 */
	public void setExceptionMessage(String exceptionMessage) {
		fExceptionMessage = exceptionMessage;
	}
	
	public void setStatusMessage(String message) {
		this.fStatusMessage = message;
	}
	
	public String getStatusMessage() {
		return this.fStatusMessage;
	}
	
	/**
	 * 
	 * @return  Get the Exception Message
	 */
	public String getExceptionMessage() {
		return fExceptionMessage;
	}
	
	/**
	 * <b>Required Notification Method</b> Squentially sets the Cluster Config into the Model; 
	 * Then iterated through a list of listeners and runs their 
	 * 'noticeInitialClusterConfiguration' methods
	 */
	public void handleClusterConfig(ClusterConfig clusterConfig) {
		// Listeners receive the new config in registration order.
		fClusterConfig = clusterConfig;
		for (IClusterModelChangeListener listener : fModelChangeListeners) {
			listener.noticeInitialClusterConfiguration(fClusterConfig);
		}
	}
	
	/**
	 * Retrieve the Cluster Config
	 * @return the Cluster Config
	 */
	public ClusterConfig getClusterConfig() {
		return fClusterConfig;
	}

	/**
	 * <b>Required Notification Method</b> Handles any added collectors
	 * @param collectors
	 */
	public void handleCollectorAdded(Collection<CollectorInfo> collectors) {
		synchronized (fLock) {
			//fetch the existing collectors from config
			Collection<CollectorInfo> connectedCollectors = fClusterConfig.getConnectedCollectors();
			List<CollectorInfo> colList = new ArrayList<CollectorInfo>();
			for (CollectorInfo colIndex : collectors) {
				//If we don't currently have the collector then add it
				if (!connectedCollectors.contains(colIndex)) {
					connectedCollectors.add(colIndex);
					colList.add(colIndex);
				}
			}
			//Notify the listeners...
			noticeCollectorsUpdated(colList, kAdded);
		}
	}
	
	/**
	 * <b>Required Notification Method</b> Handles any changed collectors
	 * @param collectors
	 */
	public void handleCollectorChanged(Collection<CollectorInfo> collectors) {
		// The config is left untouched for changed collectors; the input is only passed on.
		synchronized (fLock) {
			noticeCollectorsUpdated(collectors, kChanged);
		}
	}
	
	/**
	 * <b>Required Notification Method</b> Handles any removed collectors
	 * @param collectors
	 */
	public void handleCollectorRemoved(Collection<CollectorInfo> collectors) {
		synchronized (fLock) {
			//get a list of the existing collectors
			Collection<CollectorInfo> connectedCollectors = fClusterConfig.getConnectedCollectors();
			//remove the collectors that are to be removed
			connectedCollectors.removeAll(collectors);
			//Notify the event listeners...
			noticeCollectorsUpdated(collectors, kRemoved);
		}
	}
	
	/**
	 * <b>Required Notification Method</b> Handle Closing protocol
	 */
	public void closing() throws ConnectionException {
		clear();
	}

	/**
	 * Notifies the model change listeners, based on which event occured. 
	 */
	public void noticeCollectorsUpdated(Collection<CollectorInfo> collectors, int delegate) {
		// Any other value, including kInitialConfigRecieved, notifies no one.
		switch (delegate) {
			case kRemoved:
				for (IClusterModelChangeListener listener : fModelChangeListeners) {
					listener.noticeCollectorsRemoved(collectors);
				}
				break;
			case kAdded:
				for (IClusterModelChangeListener listener : fModelChangeListeners) {
					listener.noticeCollectorsAdded(collectors);
				}
				break;
			case kChanged:	
				for (IClusterModelChangeListener listener : fModelChangeListeners) {
					listener.noticeCollectorsStatusChanged(collectors);
				}
				break;
		}
	}

}
