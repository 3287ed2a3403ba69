package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.Serializable;

/**
 * What an alert action does when an alert it is attached to triggers. Each one belongs to the
 * tracked action it was created for, whose name, log and localizer it uses.
 */
public abstract class AAlertAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final transient TrackedAlertAction fOwningTrackedAction;

	protected AAlertAction(TrackedAlertAction owningTrackedAction)
	{
		fOwningTrackedAction = owningTrackedAction;
	}

	/**
	 * Runs the action for the alert that triggered.
	 */
	public abstract void executeAction(ITriggeredAlertInfo triggeredAlert);

	/**
	 * @return the kind of the action, as its factory is registered
	 */
	protected abstract String getAlertActionName();

	public TrackedAlertAction getOwningTrackedAction()
	{
		return fOwningTrackedAction;
	}

	public String getName()
	{
		return fOwningTrackedAction.getName();
	}

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fOwningTrackedAction.getModuleFeedback();
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fOwningTrackedAction.getStringLocalizer();
	}
}
