package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A Swing action that can be chained with others: it may consume an object handed to it before it
 * is triggered, produce an object after it was triggered, be undone and redone, and must be torn
 * down when no longer used so that it lets go of the listeners it registered.
 *
 * @param <C> the type of object the action consumes
 * @param <P> the type of object the action produces
 */
public interface IExtendedAction<C, P>
	extends Action, Cloneable
{
	/**
	 * Runs the action.
	 *
	 * @param actionEvent the event that caused it, may be null
	 */
	public void IExtendedAction_triggerAction(ActionEvent actionEvent) throws ExtendedActionException;

	/**
	 * Undoes a triggered action.
	 */
	public void IExtendedAction_undoAction() throws ExtendedActionException;

	/**
	 * Redoes an undone action.
	 */
	public void IExtendedAction_redoAction() throws ExtendedActionException;

	/**
	 * @return true when the action, once triggered, can be undone
	 */
	public boolean IExtendedAction_isUndoable();

	/**
	 * @return true when the last trigger was cancelled (by the user, or by the action itself)
	 */
	public boolean IExtendedAction_isCancelled();

	public boolean IExtendedAction_isConsumer();

	public boolean IExtendedAction_isProducer();

	/**
	 * Hands the action the object it works on; called before it is triggered.
	 */
	public void IExtendedAction_setConsumable(C consumable) throws ExtendedActionException;

	/**
	 * @return the object the action produced; called after it was triggered
	 */
	public P IExtendedAction_getProduct() throws ExtendedActionException;

	public String IExtendedAction_getName();

	public void IExtendedAction_setName(String name);

	public Icon IExtendedAction_getIcon();

	public void IExtendedAction_setIcon(Icon icon);

	/**
	 * Releases what the action holds (listeners, references); the action is not used afterwards.
	 */
	public void IExtendedAction_tearDown();

	public Object clone() throws CloneNotSupportedException;
}
