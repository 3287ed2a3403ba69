package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;

import java.awt.Component;
import java.awt.Dialog;

/**
 * A validated modal dialog that produces an object from what the user entered; a dialog that edits
 * something is first handed it with {@link #setConsumable(Object)}.
 *
 * @param <P> the type of object produced
 */
public abstract class AValidatableProducingModalDialog<P>
	extends AValidatableModalDialog
{
	private static final long serialVersionUID = -6051656700052700587L;

	protected AValidatableProducingModalDialog(IGenericServices genericServices, Component parentComponent)
	{
		super(genericServices, parentComponent);
	}

	protected AValidatableProducingModalDialog(IGenericServices genericServices, Component parentComponent, String title)
	{
		super(genericServices, parentComponent, title);
	}

	protected AValidatableProducingModalDialog(IGenericServices genericServices, Component parentComponent, String title,
		Dialog.ModalityType modalityType)
	{
		super(genericServices, parentComponent, title, modalityType);
	}

	/**
	 * Hands the dialog the object it edits; dialogs that edit nothing ignore it.
	 */
	public void setConsumable(Object consumable)
	{
	}

	/**
	 * @return the object made from what the user entered
	 */
	public P getProduction()
	{
		return null;
	}
}
