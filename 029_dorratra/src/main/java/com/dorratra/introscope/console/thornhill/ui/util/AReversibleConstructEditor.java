/*
 * Lets a subclass edit a copy of a construct's descriptor, the seed, in a Settings tab, next to a
 * Description tab holding free text, and pushes a rebuilt descriptor back to the construct on
 * apply. finishSetup registers a listener whose gizmo-thread events are moved to the Swing thread
 * with invokeLater. The first rewind-complete event sets fSeenRewind, loads the construct's
 * current descriptor into the UI and starts dirty monitoring. Descriptor-change events are ignored
 * until then. If the editor is dirty when the construct changes, the user picks between
 * continuing, which keeps the edits and only moves the seed, and updating, which reloads the UI.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.DescriptionContentType;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.ui.dnd.IExtendedDropTargetConspirator;
import com.dorratra.ui.swing.ExtendedJTextArea;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class allows an editor to operate on a construct descriptor (the seed) without operating on the construct itself.
 * When the edited descriptor is applied, its new version is pushed back onto the construct.
 * 
 * @see AReversibleItemEditor
 * @see AEditorPanel
 *
 */
public abstract class AReversibleConstructEditor<D extends IDescriptor> extends AReversibleItemEditor {
    
    /**
     * A producer action: triggering it builds the descriptor from the editor state, and the
     * product is what getChangeItemAction chains into the construct's change descriptor action.
     */
    protected class GetDescriptorAction extends AOneWayExtendedAction<Object, D> {
        
        private static final long serialVersionUID = 4640538542790107997L;
        
        /**
         * Null until a trigger succeeds; a failed build leaves the previous value in place.
         */
        private D fDescriptor;
        
        public GetDescriptorAction() {
            // Marked as a producer because its descriptor is consumed by the next action in the
            // compound built by getChangeItemAction.
            setIsProducer(true);
        }

        @Override
        public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            
            try {
                // Any failure from the subclass build, the description handling or parsing the
                // length limit is rethrown as an ExtendedActionException using the editor's
                // localizer.
                fDescriptor = getDescriptorFromStateWithDescription();
            }
            catch (Exception e) {
                throwExtendedActionExceptionFromGenericException(AReversibleConstructEditor.this.getStringLocalizer(), e);
            }
        }

        @Override
        public D IExtendedAction_getProduct() {
            
            return fDescriptor;
        }
        
    }
    
    /**
     * State-map key for the selected tab index; TabChangeListener writes it and noticeStateMap
     * reads it back.
     */
    private static final String kSelectedTabStateKey = "SelectedTab";
    
    private D fSeedDescriptor;
    /**
     * Stays false until the first rewind completion; while false, descriptor-change events are
     * dropped.
     */
    private boolean fSeenRewind;
    private IGizmoEventListener fGenericConstructListener;
	private JTabbedPane fTabbedPane;
	private JPanel fGeneralPanel;
    private JPanel fDocumentationPanel;
    private ExtendedJTextArea fDocumentationTextArea;
	
    public AReversibleConstructEditor(IGenericServices genericServices, AThornhillConstruct thornhillConstruct) {
        super(genericServices, thornhillConstruct);
        // Runs after the super constructor; until then fGeneralPanel is null, so setLayout calls
        // made during super construction reach this panel itself.
        initialize();
    }
    
    public AReversibleConstructEditor(IGenericServices genericServices, AThornhillConstruct thornhillConstruct, int infoToEditFlag, boolean decorateSubPanels) {
        super(genericServices, thornhillConstruct, infoToEditFlag, decorateSubPanels);
        initialize();
    }
    
    private void initialize() {
        
        setRewindSeen(false);
        fGenericConstructListener = new MyConstructListener();
        fTabbedPane = new JTabbedPane();
        fGeneralPanel = new JPanel();
        fDocumentationPanel = new JPanel();
        fDocumentationTextArea = new ExtendedJTextArea(getGenericServices());
        fDocumentationTextArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        fDocumentationTextArea.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.black),
                        Messages.getString("AReversibleConstructEditor.DescriptionTextLabel")));
        fDocumentationPanel.setLayout(new BorderLayout());
        final JScrollPane scrollPane = new JScrollPane(fDocumentationTextArea);
        fDocumentationPanel.add(scrollPane, BorderLayout.CENTER);

        fTabbedPane.addTab(Messages.getString("AReversibleConstructEditor.SettingsTabName"), fGeneralPanel);
        fTabbedPane.addTab(Messages.getString("AReversibleConstructEditor.DescriptionTabName"), fDocumentationPanel);
        
        fTabbedPane.addChangeListener(new TabChangeListener());
        
        // Calls super explicitly because this class's setLayout and add overrides redirect to the
        // Settings panel, while the tabbed pane must sit on the editor itself.
        super.setLayout(new BorderLayout());
        super.add(fTabbedPane, BorderLayout.CENTER);
    }
    
    @Override
    protected void enforcePermissionsForComponentAndAllChildren(Component c, boolean hasPermission) {
    	super.enforcePermissionsForComponentAndAllChildren(c, hasPermission);
    	// The base class disables the whole tree when permission is missing; the tabs are
    	// re-enabled so the user can still switch between Settings and Description.
    	fTabbedPane.setEnabled(true);
    }
    
    @Override
    protected void noticeStateMap(Map<String, Object> editorPanelStateMap) {
    	super.noticeStateMap(editorPanelStateMap);
    	Object value = editorPanelStateMap.get(kSelectedTabStateKey);
    	// The stored Integer is unboxed to reselect the remembered tab; with no entry the first
    	// tab stays selected.
    	if (value != null)
    		fTabbedPane.setSelectedIndex((Integer)value);
    }
    
    @Override
	public void setLayout(LayoutManager mgr) {
        // Null only while the super constructor runs; after initialize, subclass layouts apply to
        // the Settings panel.
        if(fGeneralPanel == null)
        	super.setLayout(mgr);
        else
        	fGeneralPanel.setLayout(mgr);
	}

	@Override
	public Component add(Component comp, int index) {
		// Subclass components land in the Settings tab, not beside the tabbed pane.
		return fGeneralPanel.add(comp, index);
	}

	@Override
	public Component add(Component comp) {
		return fGeneralPanel.add(comp);
	}

	/**
     * All subclassers MUST call super.finishSetup() in order for all of reversability to be setup
     */
    @Override
    protected void finishSetup() {
        super.finishSetup();
        // The base finishSetup must run first so the state helper exists; the rewind event this
        // listener receives is what loads the UI and starts dirty monitoring.
        getThornhillConstruct().addBroadcastListenerWithRewind(getConstructListener());
    }
    
    protected IGizmoEventListener getConstructListener() {
        return fGenericConstructListener;
    }
    
    protected void initTopLevelDragAndDrop(IExtendedDropTargetConspirator conspirator) {
    	DnDUtils.initTopLevelDragAndDrop(getGenericServices(), this, conspirator);
    }
    
    protected AThornhillConstruct<D> getThornhillConstruct() {
        // Raw cast; the item passed to the constructor is taken to be an AThornhillConstruct.
        return (AThornhillConstruct)getThornhillItem();
    }
    
    public D getCurrentDescriptorFromConstruct() {
        return getThornhillConstruct().getCurrentESEDescriptor();
    }
    
    /**
     * Builds a compound action that produces the edited descriptor and hands it to the construct's change descriptor action.
     */
    @Override
    protected IExtendedAction getChangeItemAction() {
        // Order matters: GetDescriptorAction must run first so its product is available to the
        // construct's change descriptor action.
        CompoundExtendedAction changeConstructAction = new CompoundExtendedAction();
        changeConstructAction.addExtendedAction(new GetDescriptorAction());
        changeConstructAction.addExtendedAction(getThornhillConstruct().getChangeDescriptorAction());
        return changeConstructAction;
    }
        
    private void setRewindSeen(boolean seenRewind) {
        fSeenRewind = seenRewind;
    }
    
    private boolean hasSeenRewind() {
        return fSeenRewind;
    }
    
    /**
     * Swing safe
     */
    private void handleNewDescriptor() {
        SwingAssertion.assertSwingSafe(this);
        
        // Three outcomes: not dirty reloads the UI silently; dirty with a prompt already open
        // drops the event; dirty otherwise asks the user and either only moves the seed (continue)
        // or reloads everything (update).
        if (isDirty()) {
            
            // Guards against a second prompt when another change arrives while the modal dialog is
            // open.
            if (!isPrompting()) {
            
                boolean contiueEditing = promptForUpdateOrContinue();
                
                if (contiueEditing)
                    setSeedDescriptor(getCurrentDescriptorFromConstruct());
                else
                    setDescriptorAndResetState(getCurrentDescriptorFromConstruct());
            }
        }
        else
            setDescriptorAndResetState(getCurrentDescriptorFromConstruct());
    }
    
    /**
     * Swing safe
     */
    private void setDescriptorAndResetState(D newDescriptor) {
    	// The UI is filled first, then the seed is set, and resetOriginalState snapshots this new
    	// UI as the original state and clears the dirty flag.
    	setEntireStateFromDescriptor(newDescriptor);
        fDocumentationTextArea.setText(newDescriptor.getDescription());
    	setSeedDescriptor(newDescriptor);
    	resetOriginalState();
    }
    
    @Override
    protected void restoreOriginalState() {
        // The description is reset from the seed's text rather than from the saved state; then the
        // base class restores the saved state and clears dirty.
        fDocumentationTextArea.setText(getSeedDescriptor().getDescription());
        super.restoreOriginalState();
    }
    
    private void setSeedDescriptor(D seedDescriptor) {
        fSeedDescriptor = seedDescriptor;
    }
    
    protected D getSeedDescriptor() {
        return fSeedDescriptor;
    }

    protected D getDescriptorFromStateWithDescription() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
        // The subclass supplies the settings; the description list comes from the construct's
        // current descriptor, and the text area content is added to a clone of it.
        D newDescriptor = getDescriptorFromState();
        D currentDescriptor = getCurrentDescriptorFromConstruct();
        newDescriptor.setDescriptions(currentDescriptor.getDescriptions().clone());
        
        // The limit comes from the message bundle. Example with 1000: text of length 1000 keeps
        // its first 999 characters and shows the warning, while length 999 is kept whole, so at
        // most limit minus one characters are stored.
        int maxSize = new Integer(Messages.getString("AReversibleConstructEditor.DescriptionMaxLength")).intValue();
        if (fDocumentationTextArea.getText().length() >= maxSize) {
            // too long: keep a truncated description and warn the user
            newDescriptor.getDescriptions().addString(fDocumentationTextArea.getText().substring(0, maxSize - 1));
            // The warning appears while the apply action runs, with the limit formatted into the
            // message.
            WilyJDialog.showMessageDialog(
                    getGenericServices(), 
                    getParent(), 
                    MessageFormat.format(
                            Messages.getString("AReversibleConstructEditor.DescriptionWarningMessage"), 
                            new Object[] { new Integer(maxSize)}), 
                    Messages.getString("AReversibleConstructEditor.DescriptionWarningTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            newDescriptor.getDescriptions().addString(fDocumentationTextArea.getText());
        }
        
        // mark the description as plain text
        newDescriptor.setDescriptionContentType(DescriptionContentType.TEXT_PLAIN);
        return newDescriptor;
    }
    
    public String getDescriptionText(){
    	return fDocumentationTextArea.getText();
    }

    protected abstract D getDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException;
    
    protected abstract void setEntireStateFromDescriptor(D newDescriptor);
    
    /**
     * Swing safe
     */
    private void noticeDescriptorChangedSync() {
        SwingAssertion.assertSwingSafe(this);
        
        // Changes before the first rewind are skipped, because the rewind handler will load
        // whatever the construct holds at that point.
        if (hasSeenRewind()) {
            handleNewDescriptor();
            doNoticeDescriptorChangedSync();
        }
    }
    
    /**
     * Intentionally empty
     */
    protected void doNoticeDescriptorChangedSync() { }
    
    protected void noticeDescriptorChangedAsync() {
        // Listener callbacks arrive on the gizmo thread; isTornDown is checked inside the runnable
        // because teardown can happen between scheduling and running.
        SwingUtilities.invokeLater(new Runnable() { public void run() { if (!isTornDown()) { noticeDescriptorChangedSync(); } } });
    }
    
    /**
     * Swing safe
     */
    private void noticeRewindCompleteSync() {
        SwingAssertion.assertSwingSafe(this);
        // The flag is set first so that later change events are handled; monitoring starts only
        // after the initial descriptor has been loaded.
        setRewindSeen(true);
        handleNewDescriptor();
        startMonitoringDirtyState(); // this is fired of on the Swing thread so this is approprite place to actually start monitoring.
    }
    
    protected void noticeRewindCompleteAsync() {
        SwingUtilities.invokeLater(new Runnable() { public void run() { if (!isTornDown()) { noticeRewindCompleteSync(); } } });
    }
    
    /**
     * Wraps the raw apply action so that a concurrent change of the construct can be answered by continuing or updating.
     * Subclasses should override getChangeItemAction rather than this.
     */
    @Override
    public IExtendedAction getNonValidatingApplyAction() {
        IExtendedAction rawApplyAction = super.getNonValidatingApplyAction();
        // The wrapper receives the continue and update actions so it can resolve a conflicting
        // external change on the user's choice.
        return new SmartErrorHandlingEditorApplyWrapper(getGenericServices(), this, rawApplyAction, getContinueAction(), getUpdateAction());
    }
    
    private IExtendedAction getContinueAction() {
        return new ContinueAction();
    }
    
    private IExtendedAction getUpdateAction() {
        return new UpdateAction();
    }
    
    public AESEID getEditedItemID() {
        return getThornhillConstruct().getConstructID();
    }

    
    /**
	 * This removes the Construct listener of the item and calls super.tearDownEditorPanelSync.
	 * */
    @Override
    public void tearDownEditorPanelSync() {
    	// The listener is removed before the base teardown stops monitoring and clears the
    	// original state; runnables already queued check isTornDown.
    	getThornhillConstruct().removeBroadcastListener(getConstructListener());
    	super.tearDownEditorPanelSync();
    }
    

    private class ContinueAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -408766232693729576L;

        @Override
        protected void doTriggerAction(ActionEvent actionEvent) {
            // Keeps the user's edits; only the seed moves to the construct's current descriptor.
            setSeedDescriptor(getCurrentDescriptorFromConstruct());
        }
    }
    
    private class UpdateAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 3410389243264920567L;

        @Override
        protected void doTriggerAction(ActionEvent actionEvent) {
            // Discards the edits by reloading the UI and original state from the construct.
            setDescriptorAndResetState(getCurrentDescriptorFromConstruct());
        }
    }
    
    
    /**
     * Forwards construct events to the editor on the Swing thread.
     */
    private class MyConstructListener extends ConstructEventAdapter {
        
        /**
         * Running in the Gizmo threading model.  
         */
        @Override
        public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
            noticeDescriptorChangedAsync();
        }

        /**
         * Running in the Gizmo threading model.
         */
        @Override
        public void IGizmoEventListener_gizmoRewindComplete(ThornhillGizmoEvent event) {
            noticeRewindCompleteAsync();
        }
    }
    
    public class TabChangeListener implements ChangeListener{
    	public void stateChanged(ChangeEvent e) {
    		// Records the index on every selection change so noticeStateMap can reselect that tab
    		// later.
    		getStateMap().put(kSelectedTabStateKey, fTabbedPane.getSelectedIndex());
    	}
    }
    
}
