package com.dorratra.ui;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.TextEditActionBroker;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * The services every window and panel of the user interface is built with.
 */
public interface IGenericServices
{
	public IModuleFeedbackChannel IGenericServices_getModuleFeedback();

	public IVersion IGenericServices_getVersion();

	public IntervalHeartbeat IGenericServices_getHeartbeat();

	public IStringLocalizer IGenericServices_getStringLocalizer();

	public ImageBroker IGenericServices_getImageBroker();

	/**
	 * @return the monitor that keeps the undo history
	 */
	public ExtendedActionMonitor IGenericServices_getExtendedActionMonitor();

	public SelectionBroker IGenericServices_getSelectionBroker();

	public TextEditActionBroker IGenericServices_getTextEditActionBroker();
}
