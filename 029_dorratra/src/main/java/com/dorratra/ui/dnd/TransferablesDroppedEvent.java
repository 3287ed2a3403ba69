package com.dorratra.ui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * A drop: the transferables dropped, on which component and where. The drop action is triggered
 * with it.
 */
public class TransferablesDroppedEvent
	extends ActionEvent
{
	private static final long serialVersionUID = -3593611130226733806L;

	private final transient List fDroppedTransferables;

	private final Point fDropLocation;

	public TransferablesDroppedEvent(Component targetComponent, Point dropLocation, List droppedTransferables)
	{
		super(targetComponent, ACTION_PERFORMED, "drop");
		fDropLocation = dropLocation;
		fDroppedTransferables = droppedTransferables;
	}

	public Component getTargetComponent()
	{
		return (Component) getSource();
	}

	/**
	 * @return where the drop happened, in the target component's coordinates
	 */
	public Point getDropLocation()
	{
		return fDropLocation;
	}

	/**
	 * @return the list of the transferables dropped
	 */
	public List getDroppedTransferables()
	{
		return fDroppedTransferables;
	}
}
