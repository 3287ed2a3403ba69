package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;

/**
 * A modal dialog the user accepts or cancels; closing it from the window manager cancels it.
 * After it was shown, {@link #accepted()} tells how it ended.
 */
public abstract class AGenericModalDialog
	extends WilyJDialog
{
	private static final long serialVersionUID = -8851209208958766484L;

	private boolean fAccepted;

	protected AGenericModalDialog(IGenericServices genericServices, Component parentComponent)
	{
		this(genericServices, parentComponent, null);
	}

	protected AGenericModalDialog(IGenericServices genericServices, Component parentComponent, String title)
	{
		this(genericServices, parentComponent, title, Dialog.ModalityType.APPLICATION_MODAL);
	}

	/**
	 * @param modalityType the ordinal of the dialog's Dialog.ModalityType
	 */
	protected AGenericModalDialog(IGenericServices genericServices, Component parentComponent, String title,
		int modalityType)
	{
		this(genericServices, parentComponent, title, Dialog.ModalityType.values()[modalityType]);
	}

	protected AGenericModalDialog(IGenericServices genericServices, Component parentComponent, String title,
		Dialog.ModalityType modalityType)
	{
		super(genericServices, parentComponent, title, modalityType);
	}

	/**
	 * @return whether the user accepted the dialog
	 */
	public boolean accepted()
	{
		return fAccepted;
	}

	/**
	 * Ends the dialog as accepted.
	 */
	protected void accept()
	{
		fAccepted = true;
		setVisible(false);
	}

	/**
	 * Ends the dialog as cancelled.
	 */
	protected void cancel()
	{
		reject();
	}

	/**
	 * Ends the dialog as not accepted; subclasses release their own resources first.
	 */
	protected void reject()
	{
		fAccepted = false;
		setVisible(false);
	}

	protected void doRespondToCloseRequest()
	{
		cancel();
	}

	/**
	 * @return an action that accepts the dialog
	 */
	protected IExtendedAction getAcceptAction()
	{
		return new DialogAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"), true);
	}

	/**
	 * @return an action that cancels the dialog
	 */
	protected IExtendedAction getCancelAction()
	{
		return new DialogAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"), false);
	}

	/**
	 * @return the dialog itself, for the parts that need it as a JDialog
	 */
	protected JDialog getSurrogateDialog()
	{
		return this;
	}

	/**
	 * @return the container to open other dialogs over
	 */
	protected Container getContainer()
	{
		return this;
	}

	protected void setImage(Image image)
	{
		setIconImage(image);
	}

	private class DialogAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = 2436807287218451127L;

		private final boolean fAccept;

		DialogAction(String name, boolean accept)
		{
			super(name);
			fAccept = accept;
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			if (fAccept)
			{
				AGenericModalDialog.this.accept();
			}
			else
			{
				AGenericModalDialog.this.cancel();
			}
		}
	}
}
