/*
 * Confirming an entry runs the go action. Enter in the editor fires "comboBoxEdited" and runs it
 * at once. A selection change while the popup is open only sets fPickedFromList, and the action
 * runs when the popup closes, not on each change while the list is open. Opening or cancelling the
 * popup clears the flag, so a pick from an earlier popup cannot fire later.
 */
package com.dorratra.ui.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An editable combo box that runs an action when the user confirms an entry: Enter in its text, or
 * an item picked from its list.
 */
public class SearchableComboBox
	extends JComboBox
{
	private static final long serialVersionUID = 3400669519733149402L;

	private final Action fGoAction;

	/**
	 * Set by a selection made while the popup shows; read and cleared when the popup closes.
	 */
	private boolean fPickedFromList;

	public SearchableComboBox(ComboBoxModel model, Action goAction)
	{
		super(model);
		fGoAction = goAction;
		setEditable(true);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if ("comboBoxEdited".equals(e.getActionCommand()))
				{
					go();
				}
				else if ("comboBoxChanged".equals(e.getActionCommand()) && isPopupVisible())
				{
					fPickedFromList = true;
				}
			}
		});
		addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				fPickedFromList = false;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				if (fPickedFromList)
				{
					fPickedFromList = false;
					go();
				}
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
				fPickedFromList = false;
			}
		});
	}

	private void go()
	{
		// With a null or disabled action, confirming an entry does nothing.
		if (fGoAction != null && fGoAction.isEnabled())
		{
			fGoAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "go"));
		}
	}
}
