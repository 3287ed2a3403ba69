package com.dorratra.ui.dnd;

import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSetDataFlavor;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * Decides for an {@link ExtendedDropTarget} what can be dropped where, and gives the action that
 * handles a drop.
 */
public interface IExtendedDropTargetConspirator
{
	/**
	 * @param targetComponent the component under the pointer
	 * @param targetComponentLocation the pointer, in that component's coordinates
	 * @param transferableSetDataFlavor tells the flavors of what is dragged
	 * @return whether what is dragged can be dropped there
	 */
	public boolean IExtendedDropTargetConspirator_isInterested(Component targetComponent, Point targetComponentLocation,
		TransferableSetDataFlavor transferableSetDataFlavor);

	/**
	 * @return whether a drag from the source component is one within the target, handled by the
	 *         item-dropped-locally action
	 */
	public boolean IExtendedDropTargetConspirator_isLocalDrag(JComponent sourceComponent);

	/**
	 * @return a new action that handles a drop; it is triggered with the {@link TransferablesDroppedEvent}
	 */
	public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction();

	/**
	 * @return a new action that handles a drop within the target, null for none
	 */
	public IExtendedAction IExtendedDropTargetConspirator_getItemDroppedLocallyAction();

	/**
	 * Shows or hides where a drop would go.
	 */
	public void IExtendedDropTargetConspirator_updateHilite(Component targetComponent, Point targetComponentLocation,
		boolean hilite);
}
