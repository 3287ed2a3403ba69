/*
 * Base for conspirators that accept drops anywhere on one component, of items that each offer one
 * of a fixed set of flavors, optionally refusing drags of several items. Subclasses supply the
 * items-dropped action; this base counts drags whose source is its own component as local, offers
 * no local-drop action and draws no hilite. ExtendedDropTarget uses the monitor given here for
 * undo, falling back to the generic services' monitor when it is null.
 */
package com.dorratra.ui.dnd;

import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.datatransfer.DataTransferUtils;
import com.dorratra.ui.datatransfer.TransferableSetDataFlavor;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;

/**
 * A conspirator interested in drops of items that each offer one of some flavors, one item or
 * several, anywhere on its component. The drop actions are recorded with its undo history.
 */
public abstract class AExtendedDropTargetConspirator
	implements IExtendedDropTargetConspirator
{
	private final ExtendedActionMonitor fExtendedActionMonitor;

	private final DataFlavor[] fInterestingDataFlavors;

	private final boolean fAcceptMultipleItems;

	private final JComponent fComponent;

	protected AExtendedDropTargetConspirator(ExtendedActionMonitor extendedActionMonitor, DataFlavor[] interestingDataFlavors,
		boolean acceptMultipleItems, JComponent component)
	{
		fExtendedActionMonitor = extendedActionMonitor;
		fInterestingDataFlavors = interestingDataFlavors;
		fAcceptMultipleItems = acceptMultipleItems;
		fComponent = component;
	}

	public ExtendedActionMonitor getExtendedActionMonitor()
	{
		return fExtendedActionMonitor;
	}

	protected JComponent getComponent()
	{
		return fComponent;
	}

	public boolean IExtendedDropTargetConspirator_isInterested(Component targetComponent, Point targetComponentLocation,
		TransferableSetDataFlavor transferableSetDataFlavor)
	{
		int count = transferableSetDataFlavor.getContainedDataFlavors().size();
		// E.g. a drag of 3 items is refused here when multiple items are not accepted, before any
		// flavor is looked at; an empty set (count 0) passes on and is refused by
		// interestedInAllDataFlavors.
		if (count > 1 && !fAcceptMultipleItems)
		{
			return false;
		}
		return DataTransferUtils.interestedInAllDataFlavors(transferableSetDataFlavor.getContainedDataFlavors(),
			fInterestingDataFlavors);
	}

	public boolean IExtendedDropTargetConspirator_isLocalDrag(JComponent sourceComponent)
	{
		// Identity comparison: a drag from a component nested inside this one is not local.
		return sourceComponent == fComponent;
	}

	public IExtendedAction IExtendedDropTargetConspirator_getItemDroppedLocallyAction()
	{
		// With null, ExtendedDropTarget accepts a local drop but completes it as failed, unless a
		// subclass gives an action.
		return null;
	}

	public void IExtendedDropTargetConspirator_updateHilite(Component targetComponent, Point targetComponentLocation,
		boolean hilite)
	{
	}
}
