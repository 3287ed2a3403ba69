package com.dorratra.introscope.console.thornhill.ui.dnd;

import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Hashtable;

/**
 * This action simply forwards the undo() and redo() calls to an IStateSaver. 
 * 
 */
public class AStateToggleTransferablesDroppedAction extends AThornhillItemTransferablesDroppedAction {
	private static final long serialVersionUID = 7714621591683456293L;
	
	IStateSaver fStateSaver;
	Hashtable fOriginalState;
	Hashtable fNewState;

	/**
	 * The original state is captured here, so construct this action before applying the change it
	 * records.
	 */
	public AStateToggleTransferablesDroppedAction(IStringLocalizer stringLocalizer, String name, IStateSaver stateSaver) {
		super(stringLocalizer, name);
		fStateSaver = stateSaver;
		fOriginalState = new Hashtable();
		fStateSaver.IStateSaver_saveState(fOriginalState, ""); //$NON-NLS-1$
	}

	public void doUndoAction() throws ExtendedActionException {
		fStateSaver.IStateSaver_restoreState(fOriginalState, ""); //$NON-NLS-1$
	}

	/**
	 * Restores the snapshot taken by setNewStateFromStateSaver.
	 */
	public void doRedoAction() {
		fStateSaver.IStateSaver_restoreState(fNewState, ""); //$NON-NLS-1$
		
	}

	/**
	 * The clone shares the same state saver and hashtables with this action rather than copies.
	 */
	public Object clone() throws CloneNotSupportedException {
		AStateToggleTransferablesDroppedAction newStateToggleTransferablesDroppedAction =
			(AStateToggleTransferablesDroppedAction)super.clone();
		newStateToggleTransferablesDroppedAction.fStateSaver = fStateSaver;
		newStateToggleTransferablesDroppedAction.fOriginalState = fOriginalState;
		newStateToggleTransferablesDroppedAction.fNewState = fNewState;
		return newStateToggleTransferablesDroppedAction;
	}

	/**
	 * Call this method after the new state has been set to record the new iteration of the state.
	 */
	public void setNewStateFromStateSaver(IStateSaver stateSaver) {
		// Takes a fresh snapshot and replaces any earlier one; redo restores this one.
		fNewState = new Hashtable();
		fStateSaver.IStateSaver_saveState(fNewState, ""); //$NON-NLS-1$
	}
	
}
