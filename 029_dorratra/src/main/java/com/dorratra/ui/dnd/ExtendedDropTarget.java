/*
 * A DropTarget that lets its component take copy or move drops of transferable sets, leaving every
 * decision to a conspirator. Its listener looks for a TransferableSetDataFlavor on each drag
 * event, accepts local drags outright, otherwise asks the conspirator's interest, and updates the
 * hilite. On a drop it reads the list of transferables, triggers the conspirator's action with a
 * TransferablesDroppedEvent, then records the action for undo or tears it down; failures go to an
 * error dialog or to module feedback.
 */
package com.dorratra.ui.dnd;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSet;
import com.dorratra.ui.datatransfer.TransferableSetDataFlavor;
import com.dorratra.ui.swing.WilyJDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Makes a component accept drops of transferable sets: its conspirator decides what is welcome
 * where, and the conspirator's action handles the drop, recorded for undo.
 */
public class ExtendedDropTarget
	extends DropTarget
{
	private static final long serialVersionUID = 2593404040806812212L;

	private final IGenericServices fGenericServices;

	private final IExtendedDropTargetConspirator fConspirator;

	public ExtendedDropTarget(IGenericServices genericServices, Component component, IExtendedDropTargetConspirator conspirator)
	{
		super(component, DnDConstants.ACTION_COPY_OR_MOVE, null, true);
		fGenericServices = genericServices;
		fConspirator = conspirator;
		try
		{
			addDropTargetListener(new Listener());
		}
		catch (java.util.TooManyListenersException e)
		{
			// DropTarget holds one listener only; this target was built with none, so adding this
			// one is expected to succeed.
			throw new IllegalStateException(e);
		}
	}

	public IExtendedDropTargetConspirator getConspirator()
	{
		return fConspirator;
	}

	private static TransferableSetDataFlavor findFlavor(Transferable transferable)
	{
		if (transferable == null)
		{
			return null;
		}
		for (DataFlavor flavor : transferable.getTransferDataFlavors())
		{
			// Matched by type, not equality, because only such an instance carries the contained
			// flavors; e.g. a plain string selection yields null and is refused.
			if (flavor instanceof TransferableSetDataFlavor)
			{
				return (TransferableSetDataFlavor) flavor;
			}
		}
		return null;
	}

	private boolean isLocal(Transferable transferable)
	{
		// Only a TransferableSet object itself carries a source component; a null or non-Swing
		// source counts as not local.
		return transferable instanceof TransferableSet && ((TransferableSet) transferable).getSourceComponent() instanceof JComponent
			&& fConspirator.IExtendedDropTargetConspirator_isLocalDrag((JComponent) ((TransferableSet) transferable).getSourceComponent());
	}

	private void report(ExtendedActionException e)
	{
		WilyJDialog.showMessageDialog(fGenericServices, getComponent(), e.getEntireUserMessage(fGenericServices
			.IGenericServices_getStringLocalizer()), null, JOptionPane.ERROR_MESSAGE);
	}

	private ExtendedActionMonitor getMonitor()
	{
		// The conspirator's own monitor wins; otherwise the generic services' monitor records the
		// action.
		if (fConspirator instanceof AExtendedDropTargetConspirator
			&& ((AExtendedDropTargetConspirator) fConspirator).getExtendedActionMonitor() != null)
		{
			return ((AExtendedDropTargetConspirator) fConspirator).getExtendedActionMonitor();
		}
		return fGenericServices.IGenericServices_getExtendedActionMonitor();
	}

	private class Listener
		extends DropTargetAdapter
	{
		private boolean accepts(Transferable transferable, Point location)
		{
			TransferableSetDataFlavor flavor = findFlavor(transferable);
			return flavor != null
				&& (isLocal(transferable) || fConspirator.IExtendedDropTargetConspirator_isInterested(getComponent(), location, flavor));
		}

		public void dragEnter(DropTargetDragEvent event)
		{
			// Handled as dragOver so the hilite and accept state show as soon as the pointer
			// enters.
			dragOver(event);
		}

		public void dragOver(DropTargetDragEvent event)
		{
			boolean accepted = accepts(event.getTransferable(), event.getLocation());
			fConspirator.IExtendedDropTargetConspirator_updateHilite(getComponent(), event.getLocation(), accepted);
			if (accepted)
			{
				event.acceptDrag(event.getDropAction());
			}
			else
			{
				event.rejectDrag();
			}
		}

		public void dragExit(DropTargetEvent event)
		{
			// A drag exit has no location, so the origin is passed only to switch the hilite off.
			fConspirator.IExtendedDropTargetConspirator_updateHilite(getComponent(), new Point(0, 0), false);
		}

		public void drop(DropTargetDropEvent event)
		{
			// Cleared first so the hilite goes away whether the drop is rejected, fails or
			// succeeds.
			fConspirator.IExtendedDropTargetConspirator_updateHilite(getComponent(), event.getLocation(), false);
			Transferable transferable = event.getTransferable();
			if (!accepts(transferable, event.getLocation()))
			{
				event.rejectDrop();
				return;
			}
			// The drop must be accepted before its data can be read below.
			event.acceptDrop(event.getDropAction());
			IExtendedAction action = isLocal(transferable) ? fConspirator.IExtendedDropTargetConspirator_getItemDroppedLocallyAction()
				: fConspirator.IExtendedDropTargetConspirator_getItemsDroppedAction();
			if (action == null)
			{
				// Accepted but unhandled: reported as failed, so the drag source does not do its
				// part.
				event.dropComplete(false);
				return;
			}
			boolean done = false;
			try
			{
				// Any flavor with the set's MIME type fetches the data, so the shared instance
				// works for every set.
				List transferables = (List) transferable.getTransferData(TransferableSetDataFlavor.getInstance());
				action.IExtendedAction_triggerAction(new TransferablesDroppedEvent(getComponent(), event.getLocation(), transferables));
				// A cancelled action counts as not done, and is torn down rather than recorded.
				done = !action.IExtendedAction_isCancelled();
				if (done && action.IExtendedAction_isUndoable())
				{
					getMonitor().addExtendedAction(action);
				}
				else
				{
					action.IExtendedAction_tearDown();
				}
			}
			catch (ExtendedActionException e)
			{
				report(e);
				action.IExtendedAction_tearDown();
			}
			catch (Exception e)
			{
				// Other failures, such as an unsupported flavor while reading the data, are logged
				// instead of shown.
				fGenericServices.IGenericServices_getModuleFeedback().warn("The drop failed", e);
				action.IExtendedAction_tearDown();
			}
			// done stays false after any exception, so the source sees the drop as failed.
			event.dropComplete(done);
		}
	}
}
