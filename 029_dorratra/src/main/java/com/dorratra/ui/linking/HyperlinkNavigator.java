package com.dorratra.ui.linking;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The back and forward history of a link target: going to an item displays it in the target and
 * records the item shown before, so that the backward and forward actions can return to it. Items
 * no longer valid are skipped.
 */
public class HyperlinkNavigator
{
	private static final int kMaximumHistoryDepth = 50;

	private final ILinkTarget fLinkTarget;

	private final LinkedList<IHyperlinkNavigatorItem> fBackwardHistory = new LinkedList<IHyperlinkNavigatorItem>();

	private final LinkedList<IHyperlinkNavigatorItem> fForwardHistory = new LinkedList<IHyperlinkNavigatorItem>();

	private IHyperlinkNavigatorItem fCurrentItem;

	private boolean fCurrentlyNavigating;

	private final Action fForwardAction;

	private final Action fBackwardAction;

	public HyperlinkNavigator(ILinkTarget linkTarget, String forwardActionName, String backwardActionName)
	{
		fLinkTarget = linkTarget;
		fForwardAction = new AbstractAction(forwardActionName)
		{
			private static final long serialVersionUID = 6015282698751106315L;

			public void actionPerformed(ActionEvent event)
			{
				goForward();
			}
		};
		fBackwardAction = new AbstractAction(backwardActionName)
		{
			private static final long serialVersionUID = -4542283545617745744L;

			public void actionPerformed(ActionEvent event)
			{
				goBackward();
			}
		};
		syncActions();
	}

	public Action getForwardAction()
	{
		return fForwardAction;
	}

	public Action getBackwardAction()
	{
		return fBackwardAction;
	}

	public IHyperlinkNavigatorItem getCurrentHyperlinkNavigatorItem()
	{
		return fCurrentItem;
	}

	/**
	 * Displays the item in the target; the item shown before goes to the backward history.
	 *
	 * @return whether the target displayed it
	 */
	public boolean gotoHyperlinkNavigatorItem(IHyperlinkNavigatorItem item)
	{
		IHyperlinkNavigatorItem shown = display(item);
		if (shown == null)
		{
			return false;
		}
		fForwardHistory.clear();
		record(shown);
		return true;
	}

	/**
	 * Notes the item the target now shows, when the user got there without this navigator (e.g. by
	 * choosing it in a tree); ignored while this navigator is displaying an item itself.
	 */
	public void setCurrentHyperlinkNavigatorItem(IHyperlinkNavigatorItem item)
	{
		if (fCurrentlyNavigating || item == null || item.equals(fCurrentItem))
		{
			return;
		}
		fForwardHistory.clear();
		record(item);
	}

	/**
	 * Changes the current item without touching the history.
	 */
	public void replaceCurrentHyperlinkNavigatorItem(IHyperlinkNavigatorItem item)
	{
		fCurrentItem = item;
		syncActions();
	}

	/**
	 * Whether the target is being navigated by this navigator (set by a target that displays items
	 * over several steps).
	 */
	public void setCurrentlyNavigating(boolean currentlyNavigating)
	{
		fCurrentlyNavigating = currentlyNavigating;
	}

	/**
	 * Forgets the history and the current item.
	 */
	public void reset()
	{
		fBackwardHistory.clear();
		fForwardHistory.clear();
		fCurrentItem = null;
		syncActions();
	}

	public void goBackward()
	{
		step(fBackwardHistory, fForwardHistory);
	}

	public void goForward()
	{
		step(fForwardHistory, fBackwardHistory);
	}

	private void step(LinkedList<IHyperlinkNavigatorItem> from, LinkedList<IHyperlinkNavigatorItem> to)
	{
		while (!from.isEmpty())
		{
			IHyperlinkNavigatorItem item = from.removeFirst();
			if (!item.isValid())
			{
				continue;
			}
			IHyperlinkNavigatorItem shown = display(item);
			if (shown != null)
			{
				if (fCurrentItem != null)
				{
					to.addFirst(fCurrentItem);
				}
				fCurrentItem = shown;
				break;
			}
		}
		syncActions();
	}

	private IHyperlinkNavigatorItem display(IHyperlinkNavigatorItem item)
	{
		boolean wasNavigating = fCurrentlyNavigating;
		fCurrentlyNavigating = true;
		try
		{
			return fLinkTarget.displayHyperlinkNavigatorItem(item);
		}
		finally
		{
			fCurrentlyNavigating = wasNavigating;
		}
	}

	private void record(IHyperlinkNavigatorItem item)
	{
		if (fCurrentItem != null)
		{
			fBackwardHistory.addFirst(fCurrentItem);
			while (fBackwardHistory.size() > kMaximumHistoryDepth)
			{
				fBackwardHistory.removeLast();
			}
		}
		fCurrentItem = item;
		syncActions();
	}

	private void syncActions()
	{
		fBackwardAction.setEnabled(!fBackwardHistory.isEmpty());
		fForwardAction.setEnabled(!fForwardHistory.isEmpty());
	}
}
