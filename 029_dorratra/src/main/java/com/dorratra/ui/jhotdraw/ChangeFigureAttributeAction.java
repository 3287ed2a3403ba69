/*
 * Sets one or more attributes on a single figure as an undoable step. Before writing, it reads the
 * current value of every key it is about to set, so undo can reapply that snapshot and redo can
 * reapply the new pairs. All three paths go through one helper that wraps the writes in the
 * figure's change notifications and then has the view repaint what changed.
 */
package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;

import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.util.KeyValuePair;

import java.awt.event.ActionEvent;

/**
 * Sets attributes of one figure, undoably: it consumes a {@link KeyValuePair} (or an array of them)
 * produced by the action before it, and puts back the old values on undo.
 */
public class ChangeFigureAttributeAction extends ATwoWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 1L;

	private final Figure fFigure;

	private final DrawingView fDrawingView;

	private KeyValuePair[] fNewPairs;

	private KeyValuePair[] fOldPairs;

	public ChangeFigureAttributeAction(Figure figure, DrawingView drawingView)
	{
		super();
		fFigure = figure;
		fDrawingView = drawingView;
		setIsConsumer(true);
	}

	/**
	 * A lone pair is wrapped in a one-element array so that the trigger, undo and redo paths all
	 * handle only arrays.
	 */
	public void IExtendedAction_setConsumable(Object consumable) throws ExtendedActionException
	{
		if (consumable instanceof KeyValuePair)
		{
			fNewPairs = new KeyValuePair[] { (KeyValuePair)consumable };
		}
		else
		{
			fNewPairs = (KeyValuePair[])consumable;
		}
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		// If nothing was consumed, the action is marked cancelled and the figure is left
		// untouched.
		if (fNewPairs == null)
		{
			setCancelled(true);
			return;
		}
		// The old values are read before any write. For example, if FillColor is blue and the new
		// pair is FillColor to red, the old pair is FillColor to blue, which undo reapplies.
		fOldPairs = new KeyValuePair[fNewPairs.length];
		for (int i = 0; i < fNewPairs.length; i++)
		{
			String key = fNewPairs[i].getKey();
			fOldPairs[i] = new KeyValuePair(key, fFigure.getAttribute(key));
		}
		apply(fNewPairs);
	}

	protected void doUndoAction() throws ExtendedActionException
	{
		apply(fOldPairs);
	}

	protected void doRedoAction() throws ExtendedActionException
	{
		apply(fNewPairs);
	}

	private void apply(KeyValuePair[] pairs)
	{
		// willChange and changed surround every write, so the drawing sees a single change
		// covering the old and new bounds.
		fFigure.willChange();
		for (int i = 0; i < pairs.length; i++)
		{
			fFigure.setAttribute(pairs[i].getKey(), pairs[i].getValue());
		}
		fFigure.changed();
		if (fDrawingView != null)
		{
			fDrawingView.checkDamage();
		}
	}
}
