package com.dorratra.ui.linking;

import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.event.ActionEvent;

/**
 * Follows a hyperlink: displays its item through the dispatcher. The action is named and shown
 * like the item.
 */
public class HyperlinkAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 2227186226082733373L;

	private final IHyperlinkDispatcher fDispatcher;

	private final IHyperlinkNavigatorItem fItem;

	public HyperlinkAction(IHyperlinkDispatcher dispatcher, IHyperlinkNavigatorItem item)
	{
		super(item.getName(), item.getIcon());
		fDispatcher = dispatcher;
		fItem = item;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		setCancelled(!fDispatcher.displayHyperlinkNavigatorItem(fItem, false));
	}
}
