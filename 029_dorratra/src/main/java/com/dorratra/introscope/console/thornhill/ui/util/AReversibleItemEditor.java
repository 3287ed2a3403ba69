package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.IDirtyStateListener;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor that keeps a saved original state of its contents so that edits can be reverted, and that tracks
 * whether the editor is dirty.  Applying the edits pushes them into the edited item and makes the current
 * state the new original state.
 * 
 * @see AEditorPanel
 */
public abstract class AReversibleItemEditor extends AThornhillItemEditorPanel {

	private static final long serialVersionUID = 6042049562001237908L;
	
	/**
     * A specialized {@link IExtendedAction} that restores saved state.
     */
    private class RevertAction extends ATwoWayExtendedAction {
        
        private static final long serialVersionUID = -2740790246232142869L;
        
        /**
         * Snapshots from before and after the revert let undo and redo replay either state
         * directly. They use the same empty prefix as the original state.
         */
        private Hashtable fPreRevertStateContainer;
        private Hashtable fPostRevertStateContainer;

        public RevertAction() {
            fPreRevertStateContainer = new Hashtable();
            fPostRevertStateContainer = new Hashtable();
        }
        
        public void doTriggerAction(ActionEvent actionEvent) {
        	// save the current state and restore the original state
            AReversibleItemEditor.this.IStateSaver_saveState(fPreRevertStateContainer, "");
            restoreOriginalState();
            // Taken after the restore, so redo reproduces exactly the reverted fields.
            AReversibleItemEditor.this.IStateSaver_saveState(fPostRevertStateContainer, "");
        }
        
        public void doUndoAction() {
            AReversibleItemEditor.this.IStateSaver_restoreState(fPreRevertStateContainer, "");
        }
        
        public void doRedoAction() {
            AReversibleItemEditor.this.IStateSaver_restoreState(fPostRevertStateContainer, "");
        }

        public Object clone() throws CloneNotSupportedException {
            RevertAction clone = (RevertAction) super.clone();
            // The tables are cloned so that triggering a cloned action does not refill this
            // action's tables. Hashtable.clone is shallow, so the values stay shared.
            clone.fPreRevertStateContainer = (Hashtable) fPreRevertStateContainer.clone();
            clone.fPostRevertStateContainer = (Hashtable) fPostRevertStateContainer.clone();
            return clone;
        }
    }

    /**
     * A specialized {@link IExtendedAction} that resets the saved state.
     */
    private class ResetOriginalStateAction extends ATwoWayExtendedAction {
        
        private static final long serialVersionUID = 4900617314366825278L;
        
        private Hashtable fNewOriginalStateContainer;
        private Hashtable fOldOriginalStateContainer;
        
        public ResetOriginalStateAction() {
        }
        
        public void doTriggerAction(ActionEvent actionEvent) {
            // Keeps the table object itself, not a copy. This works because resetOriginalState
            // always installs a new Hashtable and never refills the old one.
            fOldOriginalStateContainer = getOriginalStateContainer();
            resetOriginalState();
            fNewOriginalStateContainer = getOriginalStateContainer();
        }
        
        public void doUndoAction() {
            setOriginalStateContainer(fOldOriginalStateContainer);
        }
        
        public void doRedoAction() {
            setOriginalStateContainer(fNewOriginalStateContainer);
        }
        
        public Object clone() throws CloneNotSupportedException {
            ResetOriginalStateAction clone = (ResetOriginalStateAction) super.clone();
            // Both tables stay null until the action has been triggered.
            clone.fOldOriginalStateContainer = (fOldOriginalStateContainer == null ? null : (Hashtable) fOldOriginalStateContainer.clone()); 
            clone.fNewOriginalStateContainer = (fNewOriginalStateContainer == null ? null : (Hashtable) fNewOriginalStateContainer.clone()); 
            return clone;
        }
    }
    
    private class ForceDirtyChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            forceDirty();
        }
    }
    
    private Hashtable fOriginalStateContainer;
    private ThornhillStateHelper fThornhillStateHelper;
    private boolean fIsPrompting;
    
    public AReversibleItemEditor(IGenericServices genericServices, IThornhillItem thornhillItem) {
        super(genericServices, thornhillItem);
        setIsPrompting(false);
    }
    
    public AReversibleItemEditor(IGenericServices genericServices, IThornhillItem thornhillItem, int infoToEditFlag, boolean decorateSubPanels) {
        super(genericServices, thornhillItem, infoToEditFlag, decorateSubPanels);
        setIsPrompting(false);
    }
    
    /**
     * All subclassers MUST call super.finishSetup() in order for all of dirty detection and reversability to be setup
     */
	protected void finishSetup() {
        // The helper must exist before the snapshot, because resetOriginalState clears the dirty
        // flag through it. Dirty queries need finishSetup to have run.
        fThornhillStateHelper = buildThornhillStateHelper();
        resetOriginalState();
    }
    
    /**
     * Builds the apply action: the change item action, followed by resetting the original state.
     * 
     * Subclasses should override getChangeItemAction() rather than this.
     */
    public IExtendedAction getNonValidatingApplyAction() {
        CompoundExtendedAction rawApplyAction = new CompoundExtendedAction(getApplyActionName());
        // The item is changed first, so the following reset snapshots the applied state as the new
        // original.
        rawApplyAction.addExtendedAction(getChangeItemAction());
        rawApplyAction.addExtendedAction(new ResetOriginalStateAction());
        rawApplyAction.addPassiveExtendedAction(getEnforceDirtyEditorPanelAction());
        return rawApplyAction;
    }
    
    /**
     * The apply action which pushes the edited state back into the item being edited.
     * 
     * @return  the appropriate <code>IExtendedAction</code>
     */
    protected abstract IExtendedAction getChangeItemAction();
    
    protected IExtendedAction getEnforceDirtyEditorPanelAction() {
        return fThornhillStateHelper.getEnforceDirtyAction();
    }
    
    /**
     * Gets the name of the apply action for this editor, formatted for the item being edited.
     * 
     * @return  the localized name of the apply action
     */
    protected String getApplyActionName() {
        String constructName = getThornhillItem().getSimpleName();
        return getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Apply_Construct_Changes_Action_Name", constructName);
    }
    
    /**
     * The revert action which restores the original state of this editor.
     */
    public IExtendedAction getRevertAction() {
        CompoundExtendedAction revertAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Revert"));
        revertAction.addExtendedAction(new RevertAction());
        revertAction.addPassiveExtendedAction(getEnforceDirtyEditorPanelAction());
        return revertAction;
    }

	/**
     * This removes the monitors of the editor panel and calls super.tearDownEditorPanelSync().
     * 
     * @see AEditorPanel#tearDownEditorPanelSync()
     */
    public void tearDownEditorPanelSync() {
        fThornhillStateHelper.stopMonitoring();
        fThornhillStateHelper.tearDownStateHelper();
        fOriginalStateContainer.clear();
        super.tearDownEditorPanelSync();
    }
    
    /**
     * Assumes the Swing thread
     */
    protected void enforcePermissionsForComponentAndAllChildren(Component c, boolean hasPermission) {
        SwingAssertion.assertSwingSafe(this);
        
        // This only disables. When permission is granted nothing is re-enabled here, and c must be
        // non-null only in the disabling case.
        if (!hasPermission) {
	        Assertion.wilyAssert(c != null);
	        WilyUIUtilities.setEnabledForComponentAndAllChildren(c, false);
        }
    }
    
    /**
     * @return  a <code>ThornhillStateHelper</code> used to monitor for dirty states
     */
    protected ThornhillStateHelper buildThornhillStateHelper() {
        return new ThornhillStateHelper(this, 1);
    }
    
    protected ChangeListener getForceDirtyChangeListener() {
        return new ForceDirtyChangeListener();
    }
    
    protected void forceDirty() {
        getThornhillStateHelper().setDirtyState(true);
    }
    
    public boolean isDirty() {
        return getThornhillStateHelper().isDirty();
    }
    
    public void addDirtyStateListener(IDirtyStateListener dirtyStateListener) {
        getThornhillStateHelper().addDirtyStateListener(dirtyStateListener);
    }
    
    public void startMonitoringDirtyState() {
        getThornhillStateHelper().startMonitoring();
    }
    
    protected ThornhillStateHelper getThornhillStateHelper() {
        return fThornhillStateHelper;
    }
    
    protected void resetDirtyState() {
        getThornhillStateHelper().resetDirtyState();
    }
    
    /**
     * Swing safe.  Replaces the current 'original' state for this editor panel internals with the current state.
     * Can be overridden by subclassers but they must call super.
     */
    protected void resetOriginalState() {
        // A new table rather than clear(), so a ResetOriginalStateAction still holding the
        // previous table can undo to it.
        fOriginalStateContainer = new Hashtable();
        IStateSaver_saveState(getOriginalStateContainer(), ""); // don't build a hieararchy so pass in the empty string
        resetDirtyState();
    }
    
    /**
     * Swing safe.  Can be overridden by subclassers.  However super must be called to prevent dirty state from being wrong
     */
    protected void restoreOriginalState() {
        IStateSaver_restoreState(getOriginalStateContainer(), ""); // don't build a hieararchy so pass in the same thing as in saver
        resetDirtyState(); // just in case people forget
    }
    
    private void setOriginalStateContainer(Hashtable originalStateContainer) {
        fOriginalStateContainer = originalStateContainer;
    }
    
    private Hashtable getOriginalStateContainer() {
        return fOriginalStateContainer;
    }
    
    protected boolean isPrompting() {
        return fIsPrompting;
    }
    
    protected void setIsPrompting(boolean isPrompting) {
        fIsPrompting = isPrompting;
    }
    
    /**
     * Asks the user, after the edited object has changed externally, whether to keep editing or to update the editor
     * to the new external state.  Updating the UI at that point may cause them to lose their edits.
     * 
     * @return  true if they have elected to continue editing (or closed the dialog), false if they elected to update the UI
     *          
     */
    protected boolean promptForUpdateOrContinue() {
        // While set, handleNewDescriptor ignores further external changes, so a second dialog is
        // not stacked on this modal one.
        setIsPrompting(true);
        
        SwingAssertion.assertSwingSafe();
        
        String continueEditing = getStringLocalizer().IStringLocalizer_getLocalizedString("ContinueButtonTitle");
        String update = getStringLocalizer().IStringLocalizer_getLocalizedString("UpdateButtonTitle");
        String msg = getStringLocalizer().IStringLocalizer_getLocalizedString("EditorMultipleEditsMessage");
        String title = getStringLocalizer().IStringLocalizer_getLocalizedString("EditorMultipleEditsDialogTitle");
        
        final String[] options = { continueEditing, update };
        final int answer = WilyJDialog.showOptionDialog(getGenericServices(),
                                                        this, 
                                                        msg, 
                                                        title, 
                                                        JOptionPane.YES_NO_OPTION, 
                                                        JOptionPane.QUESTION_MESSAGE,
                                                        WilyUIUtilities.getStandardWarningIcon(), 
                                                        options, 
                                                        options[0]);
        
        setIsPrompting(false);
        
        // Index 0 is continue, and closing the dialog also counts as continue so edits are kept.
        // Any other answer means update.
        if (answer == 0 || answer == JOptionPane.CLOSED_OPTION)
            return true;
        else
            return false;
    }
}
