package com.dorratra.ui.dnd;

import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSet;

import java.awt.Component;
import java.awt.Point;

/**
 * Tells an {@link AutoDragSource} what to drag and what to do once it was dropped.
 */
public interface IAutoDragSourceListener
{
	/**
	 * @param dragOrigin where the drag started, in the component's coordinates
	 * @return what is dragged from there; an empty set starts no drag
	 */
	public TransferableSet IAutoDragSourceListener_getTransferableSet(Component component, Point dragOrigin);

	/**
	 * @param dropAction the DnDConstants action the drop was done with
	 * @return a new action for the source's side of the drop (e.g. removing moved items), null for
	 *         none
	 */
	public IExtendedAction IAutoDragSourceListener_getDropAction(int dropAction);

	/**
	 * @return the undo history the source's drop actions are recorded in
	 */
	public ExtendedActionMonitor IAutoDragSourceListener_getActionMonitor();
}
