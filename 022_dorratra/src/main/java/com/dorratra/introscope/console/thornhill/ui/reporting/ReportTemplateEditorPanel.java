/*
 * Edits a report template construct by opening a separate SmartReportGUI window for the template
 * itself, while this panel holds the button row, drag-and-drop loading and dirty checks. Opening
 * the window strips the first delegate from the apply and revert actions and hands them the window
 * as their handler; closing it puts the superclass apply and revert actions back. Report
 * generation chains ReportProducerAction, which produces this editor's descriptor, with the
 * manager's generation prompt. Teardown disposes the window only when neither it nor the panel has
 * unsaved changes, and saved panel state is stored under an extra key prefix.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleConstructEditor;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Editor panel for report templates.
 * <p/>
 * The template itself is edited in a separate report editor window, which is
 * opened from this panel. While that window is open, the apply and revert
 * actions are routed through it.
 *
 * @see AReversibleBundledConstructEditor
 * @see AEditorPanel
 */

public class ReportTemplateEditorPanel extends AReversibleBundledConstructEditor<ESESmartReportTemplateDescriptor> {
    private static final long serialVersionUID = 1L;
    /**
     * Appended to the caller's key prefix in save/restore, so a prefix "P" becomes
     * "PReportTemplateEditorPanelStatePrefix_".
     */
    private static final String kReportTemplateEditorPanelStatePrefix = "ReportTemplateEditorPanelStatePrefix" + '_';
    public static final int kDefaultTextRows = 3;
    /**
     * Most recently loaded or produced template; replaced by descriptor loads, by
     * UpdateReportAction and by getReportTemplateDescriptorFromState.
     */
    private SmartReportsTemplate fSmartReportsTemplate;
    private final ReportTemplateManagerUserInterface fReportManagerUI;
    /**
     * The open report editor window, or null when none is open; the edit button, dirty check and
     * teardown all branch on this.
     */
    private SmartReportGUI fReportEditorHandler = null;
    /**
     * Null until getApplyAction runs; each call to it replaces this field, and the window listener
     * and edit button rewire whichever instance it then holds.
     */
    private CustomReportTemplateAction applyAction = null;
    private CustomReportTemplateAction revertAction = null;
    private CompoundExtendedAction parentAction = null;

    public ReportTemplateEditorPanel(final IGenericServices genericServices,
                                     final ThornhillUserInterface thornhillUI,
                                     final ThornhillReportTemplate reportTemplate,
                                     final ReportTemplateManagerUserInterface reportManagerUI) {
        // Delegates with the fixed edit flag 0xF and sub-panel decoration turned on.
        this(genericServices, thornhillUI, reportTemplate, reportManagerUI, 0xF, true);
    }

    public ReportTemplateEditorPanel(final IGenericServices genericServices,
                                     final ThornhillUserInterface thornhillUI,
                                     final ThornhillReportTemplate reportTemplate,
                                     final ReportTemplateManagerUserInterface reportManagerUI,
                                     final int infoToEditFlag,
                                     final boolean decorateSubPanels) {
        super(genericServices, thornhillUI, reportTemplate, infoToEditFlag, decorateSubPanels);
        fReportManagerUI = reportManagerUI;
        initUI();
        // The drop conspirator lets report templates dragged onto this panel be loaded through
        // TransferablesDroppedAction.
        finishSetup(new DropConspirator());
    }

    protected void setEntireStateFromDescriptor(final ESESmartReportTemplateDescriptor newDescriptor) {
        setEntireStateFromReportTemplateDescriptor(newDescriptor);
    }

    protected ESESmartReportTemplateDescriptor getDescriptorFromState()
            throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
        return getReportTemplateDescriptorFromState();
    }

    private void initUI() {
        setLayout(new SimpleVerticalLayout(1));

        initBundledConstructEditorSharedUI();

        JPanel buttonPanel = new JPanel();
        CompoundExtendedAction saveChangesAction = new CompoundExtendedAction();

        saveChangesAction.addExtendedAction(new UpdateReportAction());
        saveChangesAction.addExtendedAction(getChangeItemAction());

        // Opens the report editor window on first use; while one is already open it only shows it
        // again instead of creating a second window.
        Action editAction = new AbstractAction(Messages.getString("ReportTemplateEditorPanel.OpenButtonLabel")) {
            public void actionPerformed(ActionEvent actionEvent) {
                if (fReportEditorHandler == null) {
                    SmartReportGUI gui =
                        new SmartReportGUI(fReportManagerUI, getGenericServices(), (ThornhillReportTemplate)getThornhillBundledConstruct(),
                                           SwingUtilities.getWindowAncestor(ReportTemplateEditorPanel.this));
                    gui.setIconImage(getImageBroker().getImage("workstation_explorer_window_icon16"));
                    gui.setVisible(true);
                    gui.addWindowListener(new WindowAdapter() {
                        public void windowClosed(WindowEvent e) {
                            // The editor window is gone, so route apply/revert back through the panel's own actions
                            fReportEditorHandler = null;
                            // The count checks stop the superclass action from being added a
                            // second time if it is already present.
                            if(applyAction.getExtendedActionCount() == 0 )
                                applyAction.addExtendedAction(ReportTemplateEditorPanel.super.getApplyAction());
                            if(revertAction.getExtendedActionCount() == 0 )
                                revertAction.addExtendedAction(ReportTemplateEditorPanel.super.getRevertAction());
                        }
                    });
                    // Stored before the actions are rewired, because setReportHandler is given
                    // this field.
                    fReportEditorHandler = gui;
                    if(applyAction != null) {
                        if(applyAction.getExtendedActionCount() > 0)
                            applyAction.removeExtendedAction(0);
                        applyAction.setReportHandler(fReportEditorHandler);
                    }
                    // Revert is only given the handler when it still had a delegate to remove.
                    if(revertAction != null &&  revertAction.getExtendedActionCount() > 0)  {
                        revertAction.removeExtendedAction(0);
                        revertAction.setReportHandler(fReportEditorHandler);
                    }
                } else {
                    SmartReportGUI gui = fReportEditorHandler;
                    gui.setVisible(true);
                    // Restores the window if it was minimized, since setVisible alone does not
                    // de-iconify a frame.
                    gui.setState(java.awt.Frame.NORMAL);
                }
            }
        };
        JButton openSmartReportsEditor = new JButton(editAction);
        WilyUIUtilities.setLocalizedMnemonic(openSmartReportsEditor, "Open_Report_Editor_Command_Mnemonic", getStringLocalizer());
        buttonPanel.add(openSmartReportsEditor);

        // The order matters: ReportProducerAction supplies the descriptor first, then the
        // manager's prompt opens the generation dialog.
        CompoundExtendedAction generateAction =
            new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Generate_Report_Command"));
        generateAction.addExtendedAction(new ReportProducerAction());
        generateAction.addExtendedAction(fReportManagerUI.getPromptForReportGenerationAction(this));
        JButton generateReportButton = new JButton(generateAction);
        WilyUIUtilities.setLocalizedMnemonic(generateReportButton, "Generate_Report_Command_Mnemonic", getStringLocalizer());
        buttonPanel.add(generateReportButton);

        add(buttonPanel);
    }

    /**
     * Sets the given constraints, or new ones when gbc is null, so the component takes the rest of
     * its row and all extra horizontal width, anchored top-left; the same instance is returned.
     */
    public static GridBagConstraints horizontalFillConstraints(GridBagConstraints gbc)
    {
        if(gbc == null)
            gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0D;
        return gbc;
    }

    /**
     * Gets a ESESmartReportTemplateDescriptor representation of the current
     * settings, built from the construct's current ESE descriptor.
     *
     * @return the new ESESmartReportTemplateDescriptor.
     * @throws ESEDescriptorException    if the descriptor can not be retreived.
     * @throws BadlyFormedNameException  if the current name is badly formed.
     * @throws ConstructNotFoundException if the construct can not be found.
     */
    private ESESmartReportTemplateDescriptor getReportTemplateDescriptorFromState() throws
        BadlyFormedNameException, ESEDescriptorException, ConstructNotFoundException {
        // Reads the template from the construct's current server descriptor, not from the editor's
        // cached field, and caches the result.
        fSmartReportsTemplate = ((ESESmartReportTemplateDescriptor)((ThornhillReportTemplate)getThornhillBundledConstruct()).
            getCurrentESEDescriptor()).getSmartReportsTemplate();
        // Pairs the bootstrap descriptor (name and similar data) with the template just read.
        return new ESESmartReportTemplateDescriptor(getESEBootstrapDescriptor(), fSmartReportsTemplate);
    }

    /**
     * Sets entire state of the editor to match the given report template
     * descriptor. Includes immutable info like name.
     *
     * @param reportTemplateDescriptor the report template descriptor; must not be null.
     */
    private void setEntireStateFromReportTemplateDescriptor(final ESESmartReportTemplateDescriptor reportTemplateDescriptor) {
        // The full load includes immutable data such as the name; the editable load below skips
        // it.
        super.setEntireStateFromBundledDescriptor(reportTemplateDescriptor);
        setEditorState(reportTemplateDescriptor, false);
    }

    private void setEditableStateFromReportTemplateDescriptor(ESESmartReportTemplateDescriptor descriptor) {
        super.setEditableStateFromBundledDescriptor(descriptor);
        setEditorState(descriptor, true);
    }

    private void setEditorState(ESESmartReportTemplateDescriptor descriptor, boolean isChange) {
        // Enabling is reapplied from permissions on every load, whichever kind of load it is.
        setEnabledStateBasedOnPermissions();
        fSmartReportsTemplate = descriptor.getSmartReportsTemplate();
    }

    public void IStateSaver_saveState(final Map stateContainer, final String keyPrefix) {
        super.IStateSaver_saveState(stateContainer, keyPrefix + kReportTemplateEditorPanelStatePrefix);
    }

    public void IStateSaver_restoreState(final Map stateContainer, final String keyPrefix) {
        super.IStateSaver_restoreState(stateContainer, keyPrefix + kReportTemplateEditorPanelStatePrefix);
    }

    /**
     * Produces this editor's descriptor, with its description, as the product of the generate
     * chain; triggering it does nothing else.
     */
    private class ReportProducerAction extends AOneWayExtendedAction {

        private static final long serialVersionUID = 9021369241802193755L;

        public ReportProducerAction() {
            setIsProducer(true);
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            try {
                return getDescriptorFromStateWithDescription();
            } catch(ESEException e) {
                // The ESE failure is logged at verbose level, then rethrown as an unchecked error
                // instead of an ExtendedActionException.
                ReportTemplateEditorPanel.this.getModuleFeedback().verbose(e);
                throw new UnexpectedExceptionError(e);
            }
        }

    }

    private class UpdateReportAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 1L;

        public UpdateReportAction() {
            setIsProducer(false);
            setIsConsumer(false);
        }

        /**
         * Requires the event source to be a SmartReportGUI; any other source fails the cast.
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            SmartReportGUI gui = (SmartReportGUI) actionEvent.getSource();
            SmartReportsTemplate t = (SmartReportsTemplate) gui.getProduction();
            // A null production keeps the template already cached.
            if (t != null) {
                fSmartReportsTemplate = t;
            }
        }
    }

    private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
        public DropConspirator() {
            super(ReportTemplateEditorPanel.this.getActionMonitor(),
                  new ItemType[] { ReportTemplateItemType.kReportTemplateType },
                  false,
                  ReportTemplateEditorPanel.this, ReportTemplateEditorPanel.this.getThornhillUserInterface());
        }

        public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
            return new TransferablesDroppedAction();
        }
    }

    /* Loads the state of a dropped report template into the editor. */
    protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {
        private static final long serialVersionUID = 4735109548630107508L;

        public TransferablesDroppedAction() {
            super(ReportTemplateEditorPanel.this.getStringLocalizer(),
                  "Drop Items",
                  ReportTemplateEditorPanel.this);
        }

        /**
         * Only the editable state is taken from the dropped template, so this construct keeps its
         * own name; the index argument is not used.
         */
        public void ReportTemplateDropped(ThornhillReportTemplate reportTemplate, int index) throws ExtendedActionException {
            setEditableStateFromReportTemplateDescriptor(reportTemplate.getCurrentESEReportTemplateDescriptor());
            // Re-reads the panel's saved state as its new baseline after the load.
            setNewStateFromStateSaver(ReportTemplateEditorPanel.this);
        }
    }

    protected static class OptionalPanel extends JPanel {

        private static final long serialVersionUID = 6903111438247252262L;

        public OptionalPanel(IStringLocalizer localizer) {
            initialize(localizer);
        }

        private void initialize(IStringLocalizer localizer) {
            setLayout(new SimpleVerticalLayout(1));
            // A black line border with a localized title drawn above the top edge.
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                                                       localizer.IStringLocalizer_getLocalizedString("Report_Template_Optional_Title"),
                                                       TitledBorder.DEFAULT_JUSTIFICATION,
                                                       TitledBorder.ABOVE_TOP, null, null
                                                       ));
        }
    }

    /**
     * When we need to tidy up, we get rid of the owned report designer,
     * unless there are unsaved changes.
     *
     * @see com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel#tearDownEditorPanelSync()
     */
    public void tearDownEditorPanelSync() {
        // A dirty editor keeps its window open, so unsaved template changes are not discarded.
        if(!isDirty())
            closeReportEditors();
        super.tearDownEditorPanelSync();
    }

    private void closeReportEditors() {
        if(fReportEditorHandler != null) {
            fReportEditorHandler.dispose();
        }
    }

    public boolean isDirty() {
        // Every dirty check also turns on prompting before the result is computed.
        setIsPrompting(true);

        return isEditorChanged();
    }

    /**
     * Informs if the report editor has any unsaved changes
     *
     */
    private boolean isEditorChanged() {
        boolean isreportEditorDirty = false;
        boolean isreportTemplatesDirty = false;
        // Template changes in the window count only while a window is open.
        if (fReportEditorHandler != null) {
            isreportTemplatesDirty = fReportEditorHandler.isTemplateChanged();
        }
        // Either source of changes makes the panel dirty.
        isreportEditorDirty = super.isDirty();

        if (isreportTemplatesDirty || isreportEditorDirty)
            return true;
        else
            return false;
    }

    public IExtendedAction getApplyAction() {
        parentAction = (CompoundExtendedAction)super.getApplyAction();
        // Wraps the superclass apply compound; the handler passed in is null when no window is
        // open at that moment.
        applyAction = new ApplyExtendedAction(Messages.getString("ReportTemplateEditorPanel.Apply"), fReportEditorHandler, parentAction);
        return applyAction;
    }

    @Override
    public IExtendedAction getRevertAction() {
        // This local shadows the parentAction field, which therefore keeps the value last set by
        // getApplyAction.
        CompoundExtendedAction parentAction = (CompoundExtendedAction)super.getRevertAction();
        revertAction = new RevertExtendedAction(Messages.getString("ReportTemplateEditorPanel.Revert"), fReportEditorHandler, parentAction);
        return revertAction;
     }

}
