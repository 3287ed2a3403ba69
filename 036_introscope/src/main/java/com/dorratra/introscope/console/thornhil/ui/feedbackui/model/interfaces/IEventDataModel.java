/*
 * Event model that handles critical-event callbacks and holds the important events. It pushes
 * event lists to its registered listeners and keeps an exception message.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import com.dorratra.apm.em.monitor.isengard.notification.ICriticalEventNotificationCallbackHandler;

import java.util.List;

public interface IEventDataModel extends ICriticalEventNotificationCallbackHandler{
	List<? extends IEventDataBean> getImportantEvents();
	void addModelChangeListener(IEventDataModelChangeListener listener);
	void notifyModelChangeListeners(List<? extends IEventDataBean> evds);
	void setExceptionMessage(String message);
	String getExceptionMessage();
}
