/*
 * Base for remote command observers that report failures to the user and change a component's
 * cursor. Both actions are routed onto the Swing event dispatch thread, since observers may be
 * called from other threads. The UI and component given to the constructor are held for the life
 * of the observer and are used by both actions.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.util.text.ILocalizableException;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

public abstract class AErrorReportingRemoteCommandObserver extends ARemoteCommandObserver
{
	private final Component fComponent;
	private final ThornhillUserInterface fThornhillUserInterface;

	public AErrorReportingRemoteCommandObserver(ThornhillUserInterface ui, Component component)
	{
		fThornhillUserInterface = ui;
		fComponent = component;
	}

	/**
	 * Always queued with invokeLater, even on the event dispatch thread. The message is localized
	 * with the UI's string localizer only when the task runs.
	 */
	public void noticeException(final ILocalizableException exception)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fThornhillUserInterface.reportError2(fThornhillUserInterface.getGenericServices(), fComponent, exception.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(fThornhillUserInterface.getGenericServices().IGenericServices_getStringLocalizer()));
			}
		});
	}

	/**
	 * Sets the cursor at once when already on the event dispatch thread, and otherwise queues the
	 * change, so it may take effect after this method returns.
	 */
	protected void setCursorSafe(final Cursor cursor)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			fComponent.setCursor(cursor);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fComponent.setCursor(cursor);
				}
			});
		}
	}

	protected Component getComponent()
	{
		return fComponent;
	}

	protected ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUserInterface;
	}
}
