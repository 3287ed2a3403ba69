/*
 * Observer that receives an event model's updated event list.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import java.util.List;

public interface IEventDataModelChangeListener {
	public void eventDataUpdated(List<? extends IEventDataBean> events);
}
