/*
 * Builds an Edit menu with localized Copy and Select All items that stays enabled as a top-level
 * menu. Each action finds its target only when triggered, from the permanent keyboard focus owner:
 * Copy passes it to Swing's shared transfer-handler copy action, and Select All picks a call by
 * its component type.
 */
package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * The Edit menu of a window whose content cannot be changed: Copy and Select All, acting on the
 * component that has the focus.
 */
public class EditJMenu
	extends ExtendedJMenu
{
	private static final long serialVersionUID = -7800722662153587227L;

	private final IExtendedAction fSelectAllAction;

	public EditJMenu(IGenericServices genericServices)
	{
		super(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Edit_Menu_Name"), false);
		add(new CopyAction(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Copy")));
		fSelectAllAction = new SelectAllAction(genericServices.IGenericServices_getStringLocalizer()
			.IStringLocalizer_getLocalizedString("Select_All"));
		add(fSelectAllAction);
	}

	public IExtendedAction getSelectAllAction()
	{
		return fSelectAllAction;
	}

	private static Component getFocusOwner()
	{
		// The permanent owner ignores temporary focus changes, such as an open menu's, so the
		// component being edited stays the target.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
	}

	private static class CopyAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = 5286131808689007625L;

		CopyAction(String name)
		{
			super(name);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			Component focusOwner = getFocusOwner();
			// A focus owner without a transfer handler, or no focus owner at all, makes Copy do
			// nothing.
			if (focusOwner instanceof JComponent && ((JComponent) focusOwner).getTransferHandler() != null)
			{
				Action copy = TransferHandler.getCopyAction();
				// The shared copy action works on its event's source, so the focus owner is passed
				// as the source.
				copy.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, (String) copy.getValue(Action.NAME)));
			}
		}
	}

	private static class SelectAllAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = 4227001542590963434L;

		SelectAllAction(String name)
		{
			super(name);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			Component focusOwner = getFocusOwner();
			// An empty list is skipped because its last index would be -1; a tree selects only its
			// visible rows, so children of collapsed nodes stay unselected.
			if (focusOwner instanceof JTable)
			{
				((JTable) focusOwner).selectAll();
			}
			else if (focusOwner instanceof JTextComponent)
			{
				((JTextComponent) focusOwner).selectAll();
			}
			else if (focusOwner instanceof JList && ((JList) focusOwner).getModel().getSize() > 0)
			{
				((JList) focusOwner).setSelectionInterval(0, ((JList) focusOwner).getModel().getSize() - 1);
			}
			else if (focusOwner instanceof JTree)
			{
				((JTree) focusOwner).setSelectionInterval(0, ((JTree) focusOwner).getRowCount() - 1);
			}
		}
	}
}
