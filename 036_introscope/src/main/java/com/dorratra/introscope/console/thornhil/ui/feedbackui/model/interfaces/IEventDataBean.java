/*
 * Read-only view of one monitored event: its name, description, time, severity, context and
 * collector, whether it is active, and its source.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.IMonitorEventContext;
import com.dorratra.apm.monitor.Severity;

import java.util.Date;

public interface IEventDataBean {
	String getEventName();
	String getEventDescription();
	Date getEventTime();
	Severity getEventSeverity();
	IMonitorEventContext getClampContext();
	CollectorInfo getCollectorInfo();
	boolean isActive();
	String getSource();
}
