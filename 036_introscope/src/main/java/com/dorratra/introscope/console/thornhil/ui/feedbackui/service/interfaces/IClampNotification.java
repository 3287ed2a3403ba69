/*
 * Callback that receives a batch of event data beans as an array.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataBean;

public interface IClampNotification
{
	public void updateEvents(IEventDataBean[] eventData);
}
