package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.apm.em.monitor.isengard.notification.EventsClearNotification;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.ICriticalEvent;
import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataBean;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModelChangeListener;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Accumulates critical events as beans and pushes the whole list to the listeners after each
 * batch.
 */
public class CriticalEventModel implements IEventDataModel {	

	private List<IEventDataBean> fEventData = newList();;
	/**
	 * Plain ArrayList: adding a listener while a notification loop runs makes that loop throw
	 * ConcurrentModificationException.
	 */
	private List<IEventDataModelChangeListener> fEventListeners = new ArrayList<IEventDataModelChangeListener>();
	private String fExceptionMessage;

	private static <T extends IEventDataBean> List<T> newList() {
		return new ArrayList<T>();
	}
	
	// Methods - Overridden from super ===========================

	/**
	 * Adds another listener
	 */
	public void addModelChangeListener(IEventDataModelChangeListener listener) {
		fEventListeners.add(listener);

	}

	/**
	 * Gets <code>List<IEventDataBean></code>
	 * @return all <code>List<? extends IEventDataBean></code>
	 * 	
	 */
	public List<? extends IEventDataBean> getImportantEvents() {
		// The live internal list is returned, not a copy, so removals made through it affect the
		// model.
		return fEventData;
	}

	/**
	 * Updates the Model-Change listeners
	 * @param a <code>List<? extends IEventDataBean></code> object
	 */
	public void notifyModelChangeListeners(List<? extends IEventDataBean> eventData) {
		for (IEventDataModelChangeListener listener : fEventListeners) {
			// Every listener receives the same list object.
			listener.eventDataUpdated(eventData);
		}
	}

	/**
	 * Required Notification Method -- <code>handleCriticalEvents()</code> takes a Collection of
	 * {@link ICriticalEvent}.  Then this list is iterated, and transformed to a list of 
	 * <code>IEventDataBean</code>  
	 * @param  <code>java.util.Collection<? extends com.dorratra.apm.monitor.ICriticalEvent></code> object <b>criticalEvents</b>
	 * @throws com.dorratra.isengard.messageprimitives.ConnectionException
	 * @throws java.lang.IllegalStateException
	 */
	public void handleCriticalEvents(Collection<? extends ICriticalEvent> criticalEvents) throws ConnectionException, IllegalStateException {
		// New events are appended and existing entries are never replaced, so the list grows until
		// closing or a clear notification.
		for (ICriticalEvent indexEvent : criticalEvents) {
			CriticalEventDataBean bean = new CriticalEventDataBean();
			bean.setEventName(indexEvent.getName()); //Sets Event Name
			bean.setEventDescription(indexEvent.getLocalizedContextualInfo()); //Sets Event Description
			bean.setEventSeverity(indexEvent.getSeverity()); //Sets the SEverity
			// Date(long) reads getLatestClampedTime as milliseconds since the epoch.
			bean.setEventTime(new Date(indexEvent.getLatestClampedTime()));//Sets the event time
			CollectorInfo cInfo = null;
			SystemHealthStatus status = null;
			// The collector from the event's system-health status wins when present; otherwise the
			// event's own collector info is kept, which may be null.
			if (indexEvent.getCollectorInfo() != null)
				status = indexEvent.getCollectorInfo().getSystemHealth();
			if (status != null) 
				cInfo = status.getCollectorInfo();
			else 
				cInfo = indexEvent.getCollectorInfo();
			bean.setCollectorInfo(cInfo); //Sets the collector information
			bean.setActiveEvent(indexEvent.isActive());
			bean.setEventContext(indexEvent.getClampContext());
			bean.setSource(indexEvent.getSource());
			this.fEventData.add(bean);
		}
		notifyModelChangeListeners(fEventData);
	}

	public void closing() throws ConnectionException {
		// Drops the events but keeps the listeners.
		if (fEventData != null)
			fEventData.clear();
	}

	@Override
	public String getExceptionMessage() {
		return fExceptionMessage;
	}

	@Override
	public void setExceptionMessage(String message) {
		fExceptionMessage = message;
	}

	/**
	 * 	<b>Required Notification Method</b> Handles clear notifications for critical events.
	 *  The events of the notified collector are replaced by inactive copies, the listeners
	 *  are notified, and the events are then removed from the model.
	 */
	public void handleClearNotification(EventsClearNotification<ICriticalEvent> clearNotification) {
		CollectorInfo collectorInfo = clearNotification.getCollector();
		List<IEventDataBean> eventsToBeCleared = new ArrayList<IEventDataBean>();
		// Matches are gathered first and removed after the loop, since removing inside the
		// for-each would throw ConcurrentModificationException.
		for (IEventDataBean eventDataBean : fEventData) {
			CollectorInfo thisCollector = eventDataBean.getCollectorInfo();
			if (collectorInfo.equals(thisCollector)) {
				eventsToBeCleared.add(eventDataBean);
			}
		}
		fEventData.removeAll(eventsToBeCleared);
		List<IEventDataBean> inactiveCopies = new ArrayList<IEventDataBean>();
		// Inactive copies are appended at the end, so cleared events move behind the remaining
		// ones in the list listeners see.
		for (IEventDataBean indexEvent : eventsToBeCleared) {
			CriticalEventDataBean bean = new CriticalEventDataBean();
			bean.setEventName(indexEvent.getEventName()); //Sets Event Name
			bean.setEventDescription(indexEvent.getEventDescription()); //Sets Event Description
			bean.setEventSeverity(indexEvent.getEventSeverity()); //Sets the SEverity
			bean.setEventTime(indexEvent.getEventTime());//Sets the event time
			bean.setCollectorInfo(indexEvent.getCollectorInfo()); //Sets the collector information
			bean.setActiveEvent(false);
			bean.setEventContext(indexEvent.getClampContext());
			bean.setSource(indexEvent.getSource());
			this.fEventData.add(bean);
			inactiveCopies.add(bean);
		}
		// Listeners get a copy holding the inactive copies, so they can show these events as
		// cleared after the copies have left the model.
		notifyModelChangeListeners(new ArrayList<IEventDataBean>(fEventData));

		this.fEventData.removeAll(inactiveCopies);
	}

}
