package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

/**
 * Records each successful trigger of the wrapped action with the monitor, so that the Undo and
 * Redo commands can take it back and do it again. The monitor keeps a copy of the triggered
 * action: the wrapped one stays free to be triggered again.
 */
public class MonitoredExtendedActionWrapper
	extends AExtendedActionWrapper<Object, Object>
{
	private static final long serialVersionUID = 4598712003427785043L;

	private final ExtendedActionMonitor fMonitor;

	public MonitoredExtendedActionWrapper(IExtendedAction wrappedAction, ExtendedActionMonitor monitor)
	{
		super(wrappedAction);
		fMonitor = monitor;
		setSyncNameAndIcon(true);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
		super.doTriggerAction(actionEvent);
		IExtendedAction wrapped = getWrappedExtendedAction();
		if (!isCancelled() && fMonitor != null && wrapped != null && wrapped.IExtendedAction_isUndoable())
		{
			try
			{
				fMonitor.addExtendedAction((IExtendedAction) wrapped.clone());
			}
			catch (CloneNotSupportedException e)
			{
				// an action that cannot be copied is simply not offered for undo
			}
		}
	}

	/**
	 * Undo goes through the monitor's copy, not through this wrapper.
	 */
	public boolean IExtendedAction_isUndoable()
	{
		return false;
	}
}
