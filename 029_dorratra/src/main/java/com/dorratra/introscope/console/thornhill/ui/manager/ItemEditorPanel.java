/*
 * Shows an editor for the Thornhill item picked through the shared selection broker, inside a
 * scroll pane with Apply and Revert buttons below it. A selection listener registered in initUI
 * can veto leaving a dirty editor after prompting, and on each change calls setItem. setItem tears
 * down the old editor and its actions, picks a new editor from the managing user interface of the
 * item's type or a placeholder, and points the buttons' mutable wrappers at the new editor's
 * actions. The editors created for items share one state map, and teardown must be called to
 * unregister the listener.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ErrorReportingExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MonitoredExtendedActionWrapper;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.swing.ActionPerformingConfirmationDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ItemEditorPanel extends JPanel implements KWilyUserInterfaceConstants, KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys {
    private static final long serialVersionUID = -5800601140330808059L;

    private IGenericServices fGenericServices;
    private ThornhillUserInterface fThornhillUI;
    private ManagerPanel fAdministratorPanel;
    /**
     * The toolbar buttons keep these wrappers for their whole life; setItem only swaps the action
     * held inside them, so the buttons never have to be rebuilt.
     */
    private MutableExtendedActionWrapper fApplyAction;
    private MutableExtendedActionWrapper fRevertAction;
    private AEditorPanel fCurrentEditor;
    private JScrollPane fScrollPane;
    private IThornhillItem fCurrentItem;
    private ISelectionChangeListener fSelectionChangeListener;
    /**
     * Handed to every editor built for a non-null item, so those editors share state across item
     * switches; it is cleared only in teardown.
     */
    private final Map<String, Object> fEditorPanelStateMap;

    public ItemEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ManagerPanel administratorPanel) {
	fGenericServices = genericServices;
	fThornhillUI = thornhillUI;
	fAdministratorPanel = administratorPanel;
	fEditorPanelStateMap = new HashMap<String, Object>();
	initUI();
    }

    public void initUI() {
	setLayout(new BorderLayout());
	fScrollPane = new ExtendedJScrollPane();
	add(fScrollPane, BorderLayout.CENTER);

	fApplyAction = new MutableExtendedActionWrapper(getLocalizedString("Apply"));
	fRevertAction = new MutableExtendedActionWrapper(getLocalizedString("Revert"));
	// The wrappers must exist before this call because setItem writes into them. Since
	// fCurrentItem starts as null, this call matches it and returns without installing an editor.
	setItem(null);

	JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
	ExtendedActionMonitor myActionMonitor = fGenericServices.IGenericServices_getExtendedActionMonitor();

	// The error-reporting wrapper sits inside the monitored wrapper, so the action monitor sees
	// the whole invocation including any error reporting.
	JButton applyButton = new JButton(new MonitoredExtendedActionWrapper(new ErrorReportingExtendedActionWrapper(fGenericServices, this,
		fApplyAction), myActionMonitor));

	toolBar.add(applyButton);
	WilyUIUtilities.setLocalizedMnemonic(applyButton, "Apply_Mnemonic", fGenericServices.IGenericServices_getStringLocalizer());

	JButton revertButton = new JButton(new MonitoredExtendedActionWrapper(new ErrorReportingExtendedActionWrapper(fGenericServices, this,
		fRevertAction), myActionMonitor));

	toolBar.add(revertButton);
	WilyUIUtilities.setLocalizedMnemonic(revertButton, "Revert_Mnemonic", fGenericServices.IGenericServices_getStringLocalizer());

	JPanel toolBarPanel = new JPanel(new BorderLayout());
	toolBarPanel.setBorder(BorderFactory.createLoweredBevelBorder());
	toolBarPanel.add(toolBar, BorderLayout.WEST);
	add(toolBarPanel, BorderLayout.SOUTH);

	// Registered last, so no selection event can reach setItem before the scroll pane and action
	// wrappers exist.
	fSelectionChangeListener = new SelectionChangeListener();
	fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
    }

    private String getLocalizedString(String key) {
	return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
    }

    /**
     * Compares by identity, so selecting the same item object again does nothing and the open
     * editor keeps its edits.
     */
    void setItem(IThornhillItem item) {

	if (item != fCurrentItem) {
	    SwingAssertion.assertSwingSafe(this);

	    if (fCurrentEditor != null) {
		// The old editor leaves the viewport first, then the actions still held by the wrappers
		// are torn down, then the editor itself.
		fScrollPane.getViewport().remove(fCurrentEditor);
		tearDownActionsIfNecessary();
		fCurrentEditor.tearDownEditorPanelSync(); // tear down on the
		// event thread
		// guaranteed
	    }
	    fCurrentItem = item;

	    fCurrentEditor = getEditorForItem(item);

	    // Editors without historical support disable the range control and restrict it to live
	    // data.
	    fAdministratorPanel.getHistoricalQueryRangeControl().setEnabled(fCurrentEditor.isHistoricalRangeSupported());
	    fAdministratorPanel.getHistoricalQueryRangeControl().setShouldOnlySupportLive(!fCurrentEditor.isHistoricalRangeSupported());

	    // Adds the standard empty border outside whatever border the editor already has.
	    fCurrentEditor.setBorder(BorderFactory.createCompoundBorder(kStandardEmptyBorder, fCurrentEditor.getBorder()));
	    fApplyAction.setExtendedAction(getAppropriateApplyAction(fCurrentEditor));
	    fRevertAction.setExtendedAction(fCurrentEditor.getRevertAction());

	    fScrollPane.getViewport().add(fCurrentEditor);
	    // The manager panel is told of the item only after the new editor and its actions are in
	    // place.
	    fAdministratorPanel.setItem(item);
	    revalidate();
	}
    }

    /**
     * For an edited construct the Apply button runs three steps in order: the wait-and-select undo
     * action, the editor's own apply, then the wait-and-select action for the same construct ID.
     * Any other ID, or none, gives the editor's plain apply action, which for the placeholder is
     * null.
     */
    private IExtendedAction getAppropriateApplyAction(AEditorPanel editor) {
	IExtendedAction action = null;
	AESEID editedItemID = editor.getEditedItemID();
	if (editedItemID != null && editedItemID instanceof AESEConstructID) {
	    AESEConstructID constructID = (AESEConstructID) editedItemID;
	    CompoundExtendedAction applyAndAutoSelectAction = new CompoundExtendedAction();
	    applyAndAutoSelectAction.addExtendedAction(fAdministratorPanel.getWaitAndSelectRConstructonUndoAction(constructID));
	    applyAndAutoSelectAction.addExtendedAction(editor.getApplyAction());
	    applyAndAutoSelectAction.addExtendedAction(fAdministratorPanel.getWaitAndSelectRConstructAction(constructID));
	    action = applyAndAutoSelectAction;
	} else {
	    action = editor.getApplyAction();
	}
	return action;
    }

    /**
     * Tears down whatever the wrappers currently hold, which may be the compound apply built
     * above; null actions from the placeholder are skipped.
     */
    private void tearDownActionsIfNecessary() {
	IExtendedAction apply = fApplyAction.getExtendedAction();
	IExtendedAction revert = fRevertAction.getExtendedAction();
	if (apply != null) {
	    apply.IExtendedAction_tearDown();
	}
	if (revert != null) {
	    revert.IExtendedAction_tearDown();
	}
    }

    /**
     * Clears the editor before the shared state map and unregisters the listener last.
     */
    public void teardown() {
	setItem(null);
	fEditorPanelStateMap.clear();
	fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);
    }

    public IThornhillItem getCurrentItem() {
	return fCurrentItem;
    }

    public boolean isDirty() {
	boolean dirty = false;
	if (fCurrentEditor != null) {
	    dirty = fCurrentEditor.isDirty();
	}
	return dirty;
    }

    /**
     * Returns the editor's own action, not the wrapper content, so for constructs this apply lacks
     * the auto-select steps the button runs.
     */
    public IExtendedAction getRevertAction() {
	IExtendedAction action = null;
	if (fCurrentEditor != null) {
	    action = fCurrentEditor.getRevertAction();
	}
	return action;
    }

    public IExtendedAction getApplyAction() {
	IExtendedAction action = null;
	if (fCurrentEditor != null) {
	    action = fCurrentEditor.getApplyAction();
	}
	return action;
    }

    @Override
    public Dimension getPreferredSize() {
	return new Dimension(670, 150);
    }

    @Override
    public Dimension getMinimumSize() {
	return new Dimension(50, 50);
    }

    /**
     * A null item returns the placeholder early and skips setStateMap. A non-null item whose type
     * has no construct-managing interface gets a placeholder that does receive the shared map.
     */
    private AEditorPanel getEditorForItem(IThornhillItem item) {
	AEditorPanel editorPanel;
	if (item == null) {
	    return new DefaultEditor();
	} else {

	    AManagerUserInterface managingUserInterface = fThornhillUI.lookupManagingUserInterface(item.getType());
	    if (managingUserInterface != null && managingUserInterface instanceof AConstructManagerUserInterface) {

		editorPanel = ((AConstructManagerUserInterface) managingUserInterface).getEditorPanel(item);
	    } else {
		editorPanel = new DefaultEditor();
	    }
	}

	editorPanel.setStateMap(fEditorPanelStateMap);
	return editorPanel;
    }

    /**
     * must be on swing thread
     */
    public boolean promptToSaveDirtyStateSync() {
	SwingAssertion.assertSwingSafe();

	boolean ok = false;

	// Throws if no item is current. An item that is no longer valid is dropped without prompting
	// and the change is allowed.
	if (!getCurrentItem().isValid()) {
	    setItem(null);
	    return true;
	}

	String dialogTitle = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
		"Save_Editor_Changes_Dialog_Title");
	String dialogPrompt = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
		"Save_Editor_Changes_Dialog_Prompt");
	// Offers the editor's apply and revert actions; a false result makes the listener veto the
	// selection change.
	ok = ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(fGenericServices, this, dialogTitle, dialogPrompt,
		new IExtendedAction[] { getApplyAction(), getRevertAction() }, 0, true);
	return ok;
    }

    /**
     * Shows the editor for the selected Thornhill item. When the current editor is dirty and a different item gets selected, the user is
     * prompted to save or discard the changes; cancelling the prompt vetoes the selection change.
     */
    private class SelectionChangeListener implements ISelectionChangeListener {

	@Override
	public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
	    // Uses the first Thornhill item selectable; with none the item is null and the placeholder
	    // editor is shown.
	    AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable) selectionChangedEvent.getCurrentSelection()
		    .getFirstSelectableByType("ThornhillItemSelectable");
	    IThornhillItem item = (IThornhillItem) (thornhillItemSelectable == null ? null : thornhillItemSelectable.getUserObject());

	    setItem(item);
	}

	@Override
	public boolean ISelectionChangeListener_vetoSelectionChange(Selection selection) {
	    boolean vetoed = false;

	    AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable) selection
		    .getFirstSelectableByType("ThornhillItemSelectable");
	    IThornhillItem item = (IThornhillItem) (thornhillItemSelectable == null ? null : thornhillItemSelectable.getUserObject());
	    // Prompts only when leaving a dirty editor for a different item object; reselecting the
	    // current one never vetoes.
	    if (isDirty() && item != getCurrentItem()) {
		vetoed = !promptToSaveDirtyStateSync();
	    }

	    return vetoed;
	}
    }

    /**
     * Placeholder showing a localized hint. It has no actions and is never dirty, so the buttons'
     * wrappers hold null while it is shown.
     */
    private class DefaultEditor extends AEditorPanel {
	private static final long serialVersionUID = 1128355293098687130L;

	public DefaultEditor() {
	    super(fGenericServices);
	    add(new ExtendedJLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("ItemEditorPanelSelectItemString")));
	}

	@Override
	public IExtendedAction getApplyAction() {
	    return null;
	}

	@Override
	public IExtendedAction getNonValidatingApplyAction() {
	    return null;
	}

	@Override
	public IExtendedAction getRevertAction() {
	    return null;
	}

	@Override
	public boolean isDirty() {
	    return false;
	}
    }
}
