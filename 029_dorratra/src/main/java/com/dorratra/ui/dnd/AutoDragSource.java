package com.dorratra.ui.dnd;

import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSet;

import java.awt.Component;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * Starts drags from a component: when the user drags on it, its listener says what is dragged, and
 * when the drop succeeded, the listener's drop action does the source's part.
 */
public class AutoDragSource
	extends DragSourceAdapter
	implements DragGestureListener
{
	private final Component fComponent;

	private final IAutoDragSourceListener fListener;

	public AutoDragSource(Component component, int actions, IAutoDragSourceListener listener)
	{
		fComponent = component;
		fListener = listener;
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component, actions, this);
	}

	public void dragGestureRecognized(DragGestureEvent event)
	{
		TransferableSet transferables = fListener.IAutoDragSourceListener_getTransferableSet(fComponent, event.getDragOrigin());
		if (transferables == null || transferables.isEmpty())
		{
			return;
		}
		try
		{
			event.startDrag(null, transferables, this);
		}
		catch (InvalidDnDOperationException e)
		{
			// a drag is already going on: this one does not start
		}
	}

	public void dragDropEnd(DragSourceDropEvent event)
	{
		if (!event.getDropSuccess())
		{
			return;
		}
		IExtendedAction action = fListener.IAutoDragSourceListener_getDropAction(event.getDropAction());
		if (action == null)
		{
			return;
		}
		ExtendedActionMonitor monitor = fListener.IAutoDragSourceListener_getActionMonitor();
		if (monitor != null)
		{
			monitor.addExtendedAction(action);
			return;
		}
		try
		{
			action.IExtendedAction_triggerAction(null);
		}
		catch (ExtendedActionException e)
		{
			System.err.println("The drop action failed: " + e.getMessage());
		}
		finally
		{
			action.IExtendedAction_tearDown();
		}
	}
}
