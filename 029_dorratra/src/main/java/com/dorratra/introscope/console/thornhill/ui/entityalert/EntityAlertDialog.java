/*
 * Runs a modal dialog that edits the alert configuration of one triage map entity and writes the
 * result through the map entity alert manager. The constructor loads the entity's stored alert and
 * its contributing alerts into an original model, copies it into a working model, and hands both
 * to the Definition, Properties and Actions tab panels. Edits change the working model, whose
 * listener calls refreshUI to enable OK and Apply only while the two models differ. OK and Apply
 * validate, ask for confirmation where needed, persist the parent alert and then each changed
 * contributor, and Apply also makes the saved working model the new original baseline.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor.MetricCategory;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapSummaryAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.AlertPersistenceErrors;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AAlertModelListener;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertInterval;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertThresholdModel;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertTriggerModeType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertContributorModel;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertModel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableModalDialog;
import com.dorratra.ui.swing.ActionPerformingConfirmationDialog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Base entity types get Clear All plus Definition, Properties and Actions tabs, while other types
 * get only a summary Properties tab and Actions. The dialog is its own ActionListener for all four
 * buttons.
 */
public class EntityAlertDialog extends AValidatableModalDialog implements KThornhillConsoleImagesKeys, KWilyUserInterfaceConstants, ActionListener
{
	private static final long serialVersionUID = -5343346258252738091L;
	/**
	 * Action command strings set on the buttons in initUI and matched against in actionPerformed
	 * to dispatch each click.
	 */
	private final static String OK_BUTTON_COMMAND = "ok";
	private final static String CANCEL_BUTTON_COMMAND = "cancel";
	private final static String APPLY_BUTTON_COMMAND = "apply";
	private final static String CLEARALL_BUTTON_COMMAND = "clearall";
	private IUserInterfaceServices fUserInterfaceServices;
	private AgentMetricPrefix fMetricPrefix;
	private JPanel fContentPane;

	private JTabbedPane fTabbedPane;
	private EntityAlertDefinitionPanel fDefinitionPanel;
	private AEntityAlertPanel fPropertiesPanel;
	private EntityAlertActionsPanel fActionsPanel;

	private JButton fClearAllBtn;
	private JButton fOkButton;
	private JButton fCancelButton;
	private JButton fApplyButton;

	/**
	 * Baseline loaded from the stored alert, or the model's defaults when none exists. It is
	 * compared with the working model to detect changes, and Apply replaces it with a copy of the
	 * working model.
	 */
	private EntityAlertModel fOriginalDataModel;
	/**
	 * Copy of the original that the tab panels edit. Persistence always reads from this model.
	 */
	private EntityAlertModel fWorkingDataModel;
	private EntityAlertModelListener fModelListener;
	/**
	 * Set after a successful Apply so OK stays enabled even though the working and original models
	 * then compare equal.
	 */
	private boolean fApplied;

	private MapEntityAlertManager fMapEntityAlertMgr;
	/**
	 * Collects alert and contributor failures during one persistFromModel run so they can be
	 * reported together in a single message box.
	 */
	private AlertPersistenceErrors fPersistenceErrors;

	/**
	 * Returns false after logging an error and showing a blocking error box when the configuration
	 * bundle cannot be found, and true otherwise.
	 */
	public static boolean isSupported(IUserInterfaceServices uiServices, IModuleFeedbackChannel feedback)
	{
		ThornhillBundle adminBundle = getStorageBundle(uiServices);
		if (adminBundle == null)
		{
			feedback.error(Messages.getString("EntityAlertDialog.Log_AdminBundleAccessError", "Triage Map Configurations"));
			// Alert dialog
			JOptionPane.showMessageDialog(null, Messages.getString("EntityAlertDialog.MissingAdminBundleError", "Triage Map Configurations"), Messages.getString("EntityAlertDialog.MissingAdminBundleTitle"),JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Builds the dialog in normal mode, then preselects a contributor and metric category on the
	 * Definition tab. Only base entity types create fDefinitionPanel, so this constructor depends
	 * on the prefix mapping to a base type.
	 */
	public EntityAlertDialog(IUserInterfaceServices uiServices, Frame parentFrame, ThornhillMapEntity mapEntity, AgentMetricPrefix metricPrefix, String metricName, MetricCategory metricCat)
	{

		this(uiServices, parentFrame, mapEntity, metricPrefix, false);
		
		// load the dialog to a specific contributor and metric category, as from a selected leaf node
		fDefinitionPanel.selectContributor(metricName);
		fDefinitionPanel.selectMetricCategory(metricCat);
			
	}
	
	/**
	 * The order of steps matters. The original model must be loaded before the working copy is
	 * made, and initUI reads the working model's entity type. The final refreshUI sets the initial
	 * button states. When setNotificationsMode is true, the title and instruction text use the
	 * options messages and the Actions tab opens first.
	 */
	public EntityAlertDialog(IUserInterfaceServices uiServices, Frame parentFrame, ThornhillMapEntity mapEntity, AgentMetricPrefix metricPrefix, boolean setNotificationsMode)
	{
		super(uiServices.getGenericServices(), parentFrame, MessageFormat.format(setNotificationsMode?Messages.getString("EntityAlertDialog.OptionsTitle"):Messages.getString("EntityAlertDialog.Title"), AppMapEntityUtils.getEntityNameFromMetricPrefix(metricPrefix)), Dialog.ModalityType.DOCUMENT_MODAL);
		setResizable(false);

		this.fApplied = false;
		this.fMetricPrefix = metricPrefix;
		this.fUserInterfaceServices = uiServices;
		this.fMapEntityAlertMgr = uiServices.getAllManagersHandle().getMapEntityAlertManager();
		this.fPersistenceErrors = new AlertPersistenceErrors();

		// The entity type, derived from the prefix, decides whether the summary or the base
		// loading and persistence paths are used throughout.
		this.fOriginalDataModel = new EntityAlertModel(EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix));

		initializeFromConstruct(fOriginalDataModel, mapEntity);
		
		// Independent copy, so edits in the panels leave the baseline untouched until Apply or OK.
		this.fWorkingDataModel = new EntityAlertModel(this.fOriginalDataModel);
		initUI(setNotificationsMode);
		this.fModelListener = new EntityAlertModelListener();
		this.fWorkingDataModel.addModelListener(this.fModelListener);
		refreshUI();
	}

	/**
	 * Lays out a header with the instruction label and, for base types, a Clear All button. The
	 * centre holds the tabbed pane and the bottom a right-aligned row of OK, Cancel and Apply.
	 */
	private void initUI(boolean notificationsMode)
	{

		this.fContentPane = new JPanel();
		this.setContentPane(this.fContentPane);
		this.fContentPane.setLayout(new BorderLayout());
		this.fContentPane.setBorder(BorderFactory.createEmptyBorder(7, 12, 7, 12));
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		JLabel label = new JLabel(MessageFormat.format(notificationsMode?Messages.getString("EntityAlertDialog.OptionsInstructionLabel"):Messages.getString("EntityAlertDialog.InstructionLabel"), AppMapEntityUtils.getEntityNameFromMetricPrefix(this.fMetricPrefix)));
		label.setFont(new Font("Dialog",Font.BOLD, label.getFont().getSize()));
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		headerPanel.add(label, BorderLayout.WEST);

		if (this.fWorkingDataModel.getEntityType().isBase())
		{
			this.fClearAllBtn = new JButton(Messages.getString("EntityAlertDialog.ClearAll"));
			fClearAllBtn.setName("clearallbtn");
			this.fClearAllBtn.setActionCommand(CLEARALL_BUTTON_COMMAND);
			this.fClearAllBtn.addActionListener(this);

			// Keeps the button's natural height but adds 50 pixels to its natural width.
			this.fClearAllBtn.setPreferredSize(new Dimension(this.fClearAllBtn.getPreferredSize().width + 50, this.fClearAllBtn.getPreferredSize().height)); // widen the default button width
			headerPanel.add(this.fClearAllBtn, BorderLayout.EAST);
		}

		this.fContentPane.add(headerPanel, BorderLayout.NORTH);

		/*** TABBED PANE ***/
		this.fTabbedPane = new JTabbedPane();
		this.fContentPane.add(this.fTabbedPane, BorderLayout.CENTER);

		// Only base types have contributors with thresholds, so only they get a Definition tab.
		// The Properties panel class also differs between base and summary types.
		if (this.fWorkingDataModel.getEntityType().isBase())
		{
			// Alert Definition
			this.fDefinitionPanel = new EntityAlertDefinitionPanel(this.fWorkingDataModel, this.fOriginalDataModel, this.fUserInterfaceServices,this.fMetricPrefix);
			// set the name of the definition/thresholds panel to a generic one 
			fDefinitionPanel.setName("Definition");
			this.fTabbedPane.addTab(Messages.getString("EntityAlertDialog.DefinitionTab"), this.fDefinitionPanel);

			// for base alerts
			this.fPropertiesPanel = new EntityAlertPropertiesPanel(this.fWorkingDataModel, this.fOriginalDataModel, this.fUserInterfaceServices,this.fMetricPrefix);
			//set the name of the properties panel to a generic one 
			fPropertiesPanel.setName("Properties");
		}
		else
		{
			// for the summary alert
			this.fPropertiesPanel = new EntityAlertSummaryPropertiesPanel(this.fWorkingDataModel,this.fOriginalDataModel,this.fUserInterfaceServices,this.fMetricPrefix);
			//set the name of the properties panel to a generic one 
			fPropertiesPanel.setName("Properties");
		}

		this.fTabbedPane.addTab(Messages.getString("EntityAlertDialog.PropertiesTab"), this.fPropertiesPanel );
		
		// Actions Panel
		this.fActionsPanel = new EntityAlertActionsPanel(this.fWorkingDataModel, this.fOriginalDataModel, this.fUserInterfaceServices, this.fMetricPrefix);
		// set the name of the actions panel to a generic one 
		fActionsPanel.setName("Actions");
		this.fTabbedPane.addTab(Messages.getString("EntityAlertDialog.ActionsTab"), this.fActionsPanel);

		
		// Notifications mode opens the dialog directly on the Actions tab.
		if (notificationsMode)
		{
			this.fTabbedPane.setSelectedComponent(this.fActionsPanel);
		}
		
		// Button panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		String okText = this.getStringLocalizer().IStringLocalizer_getLocalizedString("OK");
		String cancelText = this.getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel");
		String applyText = this.getStringLocalizer().IStringLocalizer_getLocalizedString("Apply");

		fOkButton = new JButton(okText);

		FontMetrics fontMetrics = fOkButton.getFontMetrics(fOkButton.getFont());

		// All three buttons get the same width: the widest label plus 50. For example, labels
		// measuring 14, 38 and 30 pixels give every button a width of 88.
		int btnWidth = Math.max(fontMetrics.stringWidth(okText), Math.max(fontMetrics.stringWidth(cancelText), fontMetrics.stringWidth(applyText))) + 50;

		fOkButton.setName("okbtn");
		setDefaultButton(fOkButton);
		fOkButton.setActionCommand(OK_BUTTON_COMMAND);
		fOkButton.addActionListener(this);
		fOkButton.setPreferredSize(new Dimension(btnWidth, this.fOkButton.getPreferredSize().height));
		buttonPanel.add(fOkButton);

		fCancelButton = new JButton(cancelText);
		fCancelButton.setName("cancelbtn");
		fCancelButton.setActionCommand(CANCEL_BUTTON_COMMAND);
		fCancelButton.addActionListener(this);
		fCancelButton.setPreferredSize(new Dimension(btnWidth, this.fCancelButton.getPreferredSize().height));
		buttonPanel.add(fCancelButton);

		fApplyButton = new JButton(applyText);
		fApplyButton.setName("applybtn");
		fApplyButton.setActionCommand(APPLY_BUTTON_COMMAND);
		fApplyButton.addActionListener(this);
		fApplyButton.setPreferredSize(new Dimension(btnWidth, this.fApplyButton.getPreferredSize().height));
		buttonPanel.add(fApplyButton);

		this.fContentPane.add(buttonPanel, BorderLayout.SOUTH);

	}

	/**
	 * Lets each panel release its resources before the dialog closes. The Definition panel exists
	 * only for base types, hence the guard.
	 */
	private void teardown()
	{
		if (this.fWorkingDataModel.getEntityType().isBase())
		{
			this.fDefinitionPanel.teardown();
		}

		this.fPropertiesPanel.teardown();
		this.fActionsPanel.teardown();
	}

	/**
	 * Recomputes button states from the two models and asks each panel to refresh. Clear All is
	 * enabled only when the stored (original) model has at least one contributing alert defined.
	 */
	public void refreshUI()
	{
		if (this.fWorkingDataModel.getEntityType().isBase())
        {
			this.fClearAllBtn.setEnabled(this.fOriginalDataModel.getContributingAlerts().isAlertDefined());
        }

		/*** OK/APPLY ***/

		this.fWorkingDataModel.removeModelListener(this.fModelListener);

		// Apply is enabled only when the working model differs from the baseline.
		boolean allowApply = !this.fWorkingDataModel.equals(this.fOriginalDataModel);
		
		// keep enabled if there was a validation error
		if (!this.fActionsPanel.isValidState())
		{
			allowApply = true;
		}

	    // After an Apply, OK stays enabled even with no further edits. For example, apply a
	    // change, then the models are equal and allowApply is false, but allowOK is true so the
	    // dialog can still be closed through OK.
	    boolean allowOK = this.fApplied == true ? true : allowApply;

		this.fOkButton.setEnabled(allowOK);
		this.fApplyButton.setEnabled(allowApply);

		if (fDefinitionPanel != null)
		{
			this.fDefinitionPanel.refreshUI();
		}

		if (this.fPropertiesPanel != null)
		{
			this.fPropertiesPanel.refreshUI();
		}
		if (fActionsPanel != null)
		{
			this.fActionsPanel.refreshUI();
		}

		this.fWorkingDataModel.addModelListener(this.fModelListener);
	}

	/**
	 * Bridges model change notifications to refreshUI, so every edit in any tab updates the
	 * buttons and the panels.
	 */
	private class EntityAlertModelListener extends AAlertModelListener
	{
		@Override
		protected void noticeModelChanged()
		{
			refreshUI();
		}
	}

	/**
	 * 
	 * @return true if the model is valid and was persisted or there was nothing to persist, false otherwise.
	 */
	private boolean validateAndPersistModel()
	{
		/*
		 * validate the actions panel 
		 * (if there is a validation error the actions panel gets selected)
		*/

		if (this.fActionsPanel != null && !this.fActionsPanel.validateActions())
		{
			this.fTabbedPane.setSelectedComponent(this.fActionsPanel);
			return false;
		}

    
		if (this.fWorkingDataModel.getEntityType().isBase())
        {
			// for base nodes the current contributor's definition and thresholds must be valid
			if (!this.fDefinitionPanel.validateCurrentContributor()) {
				// set the focus on the Definition panel - the thresholds
				this.fTabbedPane.setSelectedComponent(fDefinitionPanel);				
				return false;
				}
        }

		if (this.fWorkingDataModel.equals(this.fOriginalDataModel))
		{
			return true;
		}
       
		if (this.fWorkingDataModel.getEntityType().isBase())
        {
		
			// return early if the alert was not configured before and it was not configured now
			if (this.fOriginalDataModel.getContributingAlerts().isAlertDefined() == false && this.fWorkingDataModel.getContributingAlerts().isAlertDefined() == false)
			{
				
				return true;
				}
        }

		if (isDeletingAlert())
		{
			if (!confirmDeletion())
			{
				return false;
			}
		} else
		{
            AgentMetricPrefix broadcastingParentPrefix = getBroadcastingParent(this.fMetricPrefix);
			if (broadcastingParentPrefix != null)
			{
				if(!confirmBroadcastRedundancy(broadcastingParentPrefix))
				{
					return false;
				}
		}
		}
		return persistFromModel(this.fWorkingDataModel);
	}

	/**
	 * Returns the prefix of the parent which already broadcasts the alert status:
	 * only if broadcasting is set for the alert and it was not previously set and
	 * the catalyst is configured to send notification for this alert;
	 * null otherwise.
	 */
	private AgentMetricPrefix getBroadcastingParent(AgentMetricPrefix metricPrefix)
	{
		if (!this.fActionsPanel.isCatalystConfigured())
		{
			return null; // catalyst is not configured
		}
		if (this.fWorkingDataModel.getBroadcastStatus() == false)
		{
			return null; // no broadcast was requested
		}
		if (this.fOriginalDataModel.getBroadcastStatus() == true)
		{ 
				return null; // broadcast was previously enabled, nothing to do now
		}

		AgentMetricPrefix parentPrefix = AppMapEntityUtils.getParentPrefixFromMetricPrefix(metricPrefix);
		// if this is a new alert then there is no need to look in the ancestors for a broadcast-enabled alert
		if (isNewAlert() == true)
		{
			return parentPrefix;
		}

		// find the first ancestor alert which has broadcasting enabled
		while (parentPrefix != null)
		{

			ThornhillMapEntityAlert mapAlert = AppMapEntityAlertUtils.getMapEntityAlertFromMetricPrefix(fUserInterfaceServices, parentPrefix);

			if ((mapAlert.getCurrentMapEntityAlertDescriptor()).isBroadcast() == true)
			{
				return parentPrefix;
			}

			parentPrefix = AppMapEntityUtils.getParentPrefixFromMetricPrefix(parentPrefix);
		}

		return null;
	}

	/**
	 * True only for base types whose original model had at least one contributor alert defined and
	 * whose working model now has none. Summary types are never treated as deletions.
	 */
	private boolean isDeletingAlert()
	{
		if (!this.fWorkingDataModel.getEntityType().isBase())
        {
			return false;
        }

		if (this.fWorkingDataModel.getContributingAlerts().isAlertDefined() == false && this.fOriginalDataModel.getContributingAlerts().isAlertDefined() == true)
		{
			return true;
		}
		return false;
	}

	/**
	 * True only for base types whose stored model had no contributor alert defined. Summary types
	 * always return false.
	 */
	private boolean isNewAlert()
	{
		if (!this.fWorkingDataModel.getEntityType().isBase())
        {
            return false;
        }
		
		if (this.fOriginalDataModel.getContributingAlerts().isAlertDefined() == false)
		{
			return true;
		}

		return false;
	}

	/**
	 * Dispatches on the button's action command and ignores events from any other source. OK and
	 * Apply show a wait cursor that the finally blocks restore even on early returns. Cancel
	 * discards the working model without writing anything.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (!(e.getSource() instanceof JButton))
		{
			return;
		}

		JButton button = (JButton) e.getSource();

		if (button.getActionCommand().equals(OK_BUTTON_COMMAND))
		{
			try
			{
				this.fContentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
					// When validation or persistence returns false, the method returns here and
					// the dialog stays open for correction.
					if(!validateAndPersistModel())
						{return;}
					
			
				
				// Panels are torn down only after persistence succeeded, and before accept closes
				// the dialog.
				this.teardown();
				this.accept();
			} finally
			{
				this.fContentPane.setCursor(Cursor.getDefaultCursor());
			}

			return;

		} else if (button.getActionCommand().equals(CANCEL_BUTTON_COMMAND))
		{
			this.teardown();
			this.cancel();
		} else if (button.getActionCommand().equals(APPLY_BUTTON_COMMAND))
		{

			try
			{
				this.fContentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// if there was a validation error = don't continue adjusting the models
				if(!validateAndPersistModel())
					{return;}

				// The freshly saved state becomes the new baseline. Each panel receives it so
				// their own change comparisons restart from the saved values.
				this.fOriginalDataModel = new EntityAlertModel(this.fWorkingDataModel);

				if (this.fDefinitionPanel != null)
				{
					this.fDefinitionPanel.setOriginalDataModel(this.fOriginalDataModel);
				}

				if (this.fPropertiesPanel != null)
				{
					this.fPropertiesPanel.setOriginalDataModel(this.fOriginalDataModel);
				}

				if (this.fActionsPanel != null)
				{
					this.fActionsPanel.setOriginalDataModel(this.fOriginalDataModel);
				}

				this.fApplied = true;

				this.refreshUI();
			} finally
			{
				this.fContentPane.setCursor(Cursor.getDefaultCursor());
			}

			return;

		} else if (button.getActionCommand().equals(CLEARALL_BUTTON_COMMAND))
		{
			// Clears every alert in the working model only, then reloads the panels so they show
			// the cleared state. Nothing is written until OK or Apply, and the resulting change is
			// then treated as a deletion requiring confirmation.
			this.fWorkingDataModel.clearAllAlerts();

			if (this.fDefinitionPanel != null)
			{
				this.fDefinitionPanel.reloadCurrentContributor();
			}

			if (this.fPropertiesPanel != null)
			{
				this.fPropertiesPanel.loadDataModel();
			}
			if (this.fActionsPanel != null)
			{
				this.fActionsPanel.loadDataModel();
			}

		}

	}

	/**
	 * Asks the user to confirm deleting the alert for this entity. The boolean result decides
	 * whether persistence proceeds.
	 */
	private boolean confirmDeletion()
	{
		return ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(this.getGenericServices(), this.getContentPane(), Messages.getString("EntityAlertDialog.ConfirmDelTitle", AppMapEntityUtils.getEntityNameFromMetricPrefix(this.fMetricPrefix)), Messages.getString("EntityAlertDialog.ConfirmDelPrompt", AppMapEntityUtils.getEntityNameFromMetricPrefix(this.fMetricPrefix)), new IExtendedAction[] { new AcceptAction() }, 0, true);
	}
	/**
	 * Shows the Actions tab first, because the prompt concerns notification settings, then asks
	 * whether to proceed even though the named ancestor already broadcasts.
	 */
	private boolean confirmBroadcastRedundancy(AgentMetricPrefix parentMetricPrefix)
	{
		//set focus on the Actions Panel as we refer to the Catalyst Configuration:
		this.fTabbedPane.setSelectedComponent(this.fActionsPanel);
		
		return ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(this.getGenericServices(), this.getContentPane(), Messages.getString("EntityAlertDialog.ConfirmBroadcastTitle", AppMapEntityUtils.getEntityNameFromMetricPrefix(this.fMetricPrefix)), Messages.getString("EntityAlertDialog.ConfirmBroadcastPrompt", AppMapEntityUtils.getEntityNameFromMetricPrefix(parentMetricPrefix)), new IExtendedAction[] { new AcceptAction() }, 1, true);
	}

	/**
	 * Supplies the confirm button for the confirmation dialogs. Its trigger does nothing itself.
	 */
	private class AcceptAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 1154473996726013971L;

		public AcceptAction()
		{
			super(Messages.getString("EntityAlertDialog.ConfirmOk"));
		}

		public void doTriggerAction(ActionEvent actionEvent)
		{

		}
	}

	/*** Initialize the model from the map entity ***/

	private void initializeFromConstruct(EntityAlertModel dataModel, ThornhillMapEntity mapEntity)
	{
		if (mapEntity == null)
			return;

		ThornhillMapEntityAlert mapAlert = AppMapEntityAlertUtils.getMapEntityAlertForEntity(this.fUserInterfaceServices, mapEntity, this.fMetricPrefix);

		if (mapAlert == null)
		{
			return;
		}

		if (dataModel.getEntityType().isSummary())
		{
			loadSummaryAlert(dataModel, mapAlert);
			return;
		}

		loadAlert(dataModel, mapAlert);

		EntityAlertContributorModel contrib;
		for (int i = 0; i < dataModel.getContributingAlerts().getSize(); i++)
		{
			contrib = (EntityAlertContributorModel) dataModel.getContributingAlerts().getElementAt(i);
			loadContributingAlert(MetricCategory.Summary, mapEntity, contrib);
			loadContributingAlert(MetricCategory.Location, mapEntity, contrib);
		}
	}

	/**
	 * Copies the parent alert descriptor's fields into the model. Disabled is stored as the
	 * negation of the descriptor's individually-active flag.
	 */
	private void loadAlert(EntityAlertModel dataModel, ThornhillMapEntityAlert mapAlert)
	{
		TriageMapAlertDescriptor alertDesc = (TriageMapAlertDescriptor) mapAlert.getCurrentMapEntityAlertDescriptor();
		dataModel.setDisabled(!alertDesc.isIndividuallyActive());
		dataModel.setAlertInterval(new AlertInterval(alertDesc.getFrequency()));
		dataModel.setDescription(alertDesc.getDescription());
		dataModel.setIncludeLocationAlerts(alertDesc.isIncludeLocationAlertsToStatus());
		dataModel.setBroadcastStatus(alertDesc.isBroadcastStatus());
		dataModel.setTriggerDelay(alertDesc.getActionDelayInSeconds());

		dataModel.setTriggerMode(AlertTriggerModeType.fromDescriptorTriggerMode(alertDesc.getAlertTriggerMode()));
		dataModel.setAlertActions(AlertLevelType.DANGER, alertDesc.getDangerAlertActions());
		dataModel.setAlertActions(AlertLevelType.CAUTION, alertDesc.getCautionAlertActions());
	}

	/**
	 * Same as loadAlert but for a summary descriptor, which has no include-location-alerts setting
	 * to copy.
	 */
	private void loadSummaryAlert(EntityAlertModel dataModel, ThornhillMapEntityAlert mapAlert)
	{
		TriageMapSummaryAlertDescriptor alertDesc = (TriageMapSummaryAlertDescriptor) mapAlert.getCurrentMapEntityAlertDescriptor();
		dataModel.setDisabled(!alertDesc.isIndividuallyActive());
		dataModel.setAlertInterval(new AlertInterval(alertDesc.getFrequency()));
		dataModel.setDescription(alertDesc.getDescription());
		dataModel.setBroadcastStatus(alertDesc.isBroadcastStatus());
		dataModel.setTriggerDelay(alertDesc.getActionDelayInSeconds());

		dataModel.setTriggerMode(AlertTriggerModeType.fromDescriptorTriggerMode(alertDesc.getAlertTriggerMode()));
		dataModel.setAlertActions(AlertLevelType.DANGER, alertDesc.getDangerAlertActions());
		dataModel.setAlertActions(AlertLevelType.CAUTION, alertDesc.getCautionAlertActions());
	}

	/**
	 * Loads one metric category's stored thresholds into a contributor. A missing stored alert
	 * leaves that category of the contributor unchanged. The problem type comes from the
	 * descriptor's comparison operator, and only the low threshold value is set for each level.
	 */
	private void loadContributingAlert(MetricCategory metricCat, ThornhillMapEntity mapEntity, EntityAlertContributorModel model)
	{
		ThornhillMapEntityAlert mapAlert = this.fMapEntityAlertMgr.findContributingAlertByEntity(mapEntity, metricCat, model.getMetricName());
		if (mapAlert == null)
			return;

		TriageMapContributingAlertDescriptor alertDesc = (TriageMapContributingAlertDescriptor) mapAlert.getCurrentMapEntityAlertDescriptor();
		model.setDisabled(!alertDesc.isIndividuallyActive());
		AlertThresholdDescriptor thresholdDesc = alertDesc.getAlertThresholdDesc();

		model.setProblemType(AlertProblemType.fromDescriptorComparisonOperator(AlertThresholdDescriptor.ComparisonOperator.fromValues(thresholdDesc.getComparisonOperatorValue())));

		AlertThresholdModel dangerThreshold = getDangerThresholdModel(model, metricCat);
		AlertThresholdModel cautionThreshold = getCautionThresholdModel(model, metricCat);

		dangerThreshold.setThresholdLow(thresholdDesc.getDangerTargetValue());
		cautionThreshold.setThresholdLow(thresholdDesc.getCautionTargetValue());

		// Sensitivity pairs the minimum problem count with the period, read separately for the
		// danger and caution levels.
		dangerThreshold.setSensitivity(new AlertSensitivity(Integer.valueOf(thresholdDesc.getDangerMinNumPerPeriod()), Integer.valueOf(thresholdDesc.getDangerAlertPeriod())));
		cautionThreshold.setSensitivity(new AlertSensitivity(Integer.valueOf(thresholdDesc.getCautionMinNumPerPeriod()), Integer.valueOf(thresholdDesc.getCautionAlertPeriod())));

	}

	/*** Persistence ***/

	private boolean persistFromModel(EntityAlertModel dataModel)
	{
		this.fPersistenceErrors.clear();

		ThornhillMapEntity mapEntity = AppMapEntityUtils.getMapEntityFromMetricPrefix(this.fUserInterfaceServices, this.fMetricPrefix);

		if (mapEntity == null)
		{
			mapEntity = AppMapEntityUtils.createMapEntityFromMetricPrefix(this.fUserInterfaceServices, this.fMetricPrefix);
		}

		Assertion.wilyAssert(mapEntity != null);

		// The parent alert is written only if the model is dirty. A summary type returns straight
		// after its own update, so its contributor list is never processed here.
		if (dataModel.isDirty(this.fOriginalDataModel))
		{
			if (dataModel.getEntityType().isSummary())
			{
				return persistSummaryAlert(mapEntity, dataModel);
			}

			if (!persistAlert(mapEntity, dataModel))
			{
				return false;
			}
		}

		// One frequency, derived from the alert interval, is shared by every contributor alert
		// written in the loop below.
		Frequency alertFrequency = Frequency.getFrequencyInSeconds(dataModel.getAlertInterval().toSeconds());
		EntityAlertContributorModel contrib;
		for (int i = 0; i < dataModel.getContributingAlerts().getSize(); i++)
		{
			contrib = (EntityAlertContributorModel) dataModel.getContributingAlerts().getElementAt(i);
			EntityAlertContributorModel originalContrib = this.fOriginalDataModel.getContributingAlerts().getContributingAlert(contrib.getMetricName());

			// Only contributors that differ from their original counterpart are written. Each one
			// writes the Summary category and, except for customer experience entities, the
			// Location category.
			if (contrib.isDirty(originalContrib))
			{
				if (!persistContributingAlert(MetricCategory.Summary, mapEntity, contrib, alertFrequency))
				{
					// On a failed write, the list slot is reset to a copy of the original
					// contributor. The loop variable contrib still refers to the edited object, so
					// the Location write below uses the edited values.
					dataModel.getContributingAlerts().setElementAt(i, new EntityAlertContributorModel(originalContrib));
				}

				if (dataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE)
				{
					if (!persistContributingAlert(MetricCategory.Location, mapEntity, contrib, alertFrequency))
					{
						dataModel.getContributingAlerts().setElementAt(i, new EntityAlertContributorModel(originalContrib));
					}
				}
			}

		}
		if (this.fPersistenceErrors.getCount() > 0)
		{
			JOptionPane.showMessageDialog(null, Messages.getString("EntityAlertDialog.AlertPersistenceError", this.fPersistenceErrors.toString()), Messages.getString("EntityAlertDialog.AlertPersistenceErrorTitle"), JOptionPane.ERROR_MESSAGE);
		}

		return true;
	}

	/**
	 * Updates the existing summary alert. When no summary alert exists, it returns false without
	 * recording an error. Manager exceptions are recorded under the entity's display name.
	 */
	private boolean persistSummaryAlert(ThornhillMapEntity mapEntity, EntityAlertModel dataModel)
	{
		ThornhillMapEntityAlert mapEntityAlert = this.fMapEntityAlertMgr.findSummaryAlertByEntity(mapEntity);
		boolean saved;

		if (mapEntityAlert == null)
		{
			return false;
		}

		try
		{
			mapEntityAlert = this.fMapEntityAlertMgr.updateSummaryAlert(mapEntityAlert, !dataModel.isDisabled(), dataModel.getDescription(), mapEntity, Frequency.getFrequencyInSeconds(dataModel.getAlertInterval().toSeconds()), dataModel.getTriggerMode().toDescriptorTriggerMode(), dataModel.getTriggerDelay(), dataModel.getAlertActionsAsArray(AlertLevelType.CAUTION), dataModel.getAlertActionsAsArray(AlertLevelType.DANGER), dataModel.getBroadcastStatus());
			saved = (mapEntityAlert != null);
		} catch (ESEException e)
		{
			this.fPersistenceErrors.addAlertError(mapEntity.getDisplayName(), e.getMessage());
			return false;
		}

		Assertion.wilyAssert(saved);
		return true;
	}

	/**
	 * Creates the parent alert when none exists. If one exists and any contributor alert is still
	 * defined, it updates it. If one exists but no contributor is defined, it makes no change here
	 * and returns true, leaving removal to the contributor writes that follow.
	 */
	private boolean persistAlert(ThornhillMapEntity mapEntity, EntityAlertModel dataModel)
	{
		ThornhillMapEntityAlert mapEntityAlert = this.fMapEntityAlertMgr.findAlertByEntity(mapEntity);

		if (mapEntityAlert == null)
		{
			try
			{
				// Create parent alert when first contributor
				mapEntityAlert = this.fMapEntityAlertMgr.createAlert(!dataModel.isDisabled(), dataModel.getDescription(), mapEntity, Frequency.getFrequencyInSeconds(dataModel.getAlertInterval().toSeconds()), dataModel.getTriggerMode().toDescriptorTriggerMode(), dataModel.getTriggerDelay(), dataModel.getAlertActionsAsArray(AlertLevelType.CAUTION), dataModel.getAlertActionsAsArray(AlertLevelType.DANGER), dataModel.getIncludeLocationAlerts(), dataModel.getBroadcastStatus());
			} catch (ESEException e)
			{
				this.fPersistenceErrors.addAlertError(mapEntity.getDisplayName(), e.getMessage());
				return false;
			}
		} else if (dataModel.getContributingAlerts().isAlertDefined())
		{
			try
			{
				// If there are still contributing alerts present, update the parent alert

				mapEntityAlert = this.fMapEntityAlertMgr.updateAlert(mapEntityAlert, !dataModel.isDisabled(), dataModel.getDescription(), mapEntity, Frequency.getFrequencyInSeconds(dataModel.getAlertInterval().toSeconds()), dataModel.getTriggerMode().toDescriptorTriggerMode(), dataModel.getTriggerDelay(), dataModel.getAlertActionsAsArray(AlertLevelType.CAUTION), dataModel.getAlertActionsAsArray(AlertLevelType.DANGER), dataModel.getIncludeLocationAlerts(), dataModel.getBroadcastStatus());

				Assertion.wilyAssert(mapEntityAlert != null);
			} catch (ESEException e)
			{
				this.fPersistenceErrors.addAlertError(mapEntity.getDisplayName(), e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Writes one metric category of one contributor. An undefined contributor removes its stored
	 * alert, and removing an absent alert succeeds trivially. A defined contributor is built into
	 * a threshold descriptor and then created or updated with empty action arrays. Exceptions are
	 * logged and recorded against the metric name and category.
	 */
	private boolean persistContributingAlert(MetricCategory metricCat, ThornhillMapEntity mapEntity, EntityAlertContributorModel model, Frequency frequency)
	{

		ThornhillMapEntityAlert alert = this.fMapEntityAlertMgr.findContributingAlertByEntity(mapEntity, metricCat, model.getMetricName());

		// Alert was removed for metric category
		if (!model.isAlertDefined())
		{
			if (alert == null)
			{
				return true;
			}

			try
			{
				this.fMapEntityAlertMgr.removeAlert(alert);
			} catch (ESEException e)
			{
				this.fPersistenceErrors.addContributingAlertError(model.getMetricName(), metricCat, e.getMessage());
				return false;
			}

			return true;
		}

		AlertThresholdModel dangerThreshold = getDangerThresholdModel(model, metricCat);
		AlertThresholdModel cautionThreshold = getCautionThresholdModel(model, metricCat);

		// Just persist it
		try
		{
			// The descriptor constructor takes the caution values before the danger values, for
			// both the thresholds and the sensitivity counts.
			AlertThresholdDescriptor thDesc = new AlertThresholdDescriptor(model.getProblemType().toDescriptorComparisonOperator(), cautionThreshold.getThresholdLow(), dangerThreshold.getThresholdLow(), cautionThreshold.getSensitivity().getSamplesCount(), cautionThreshold.getSensitivity().getProblemsCount(), dangerThreshold.getSensitivity().getSamplesCount(), dangerThreshold.getSensitivity().getProblemsCount());
			Assertion.wilyAssert(thDesc != null);

			if (alert == null)
			{
				alert = this.fMapEntityAlertMgr.createContributingAlert(!model.isDisabled(), mapEntity, metricCat, model.getMetricName(), thDesc, frequency, 0, 2, new ESEAlertActionID[0], new ESEAlertActionID[0]);
			} else
			{
				alert = this.fMapEntityAlertMgr.updateContributingAlert(alert, !model.isDisabled(), mapEntity, metricCat, model.getMetricName(), thDesc, frequency, 0, 2, new ESEAlertActionID[0], new ESEAlertActionID[0]);
			}
		} catch (ESEException ex)
		{
			this.getModuleFeedback().error(Messages.getString("EntityAlertDialog.Log_PersistContribAlertError", model.getMetricName(), mapEntity));
			this.fPersistenceErrors.addContributingAlertError(model.getMetricName(), metricCat, ex.getMessage());
			return false;
		}
		Assertion.wilyAssert(alert != null);
		return true;
	}

	/*** Utils ***/

	private AlertThresholdModel getDangerThresholdModel(EntityAlertContributorModel contribModel, MetricCategory metricCat)
	{
		AlertThresholdModel dangerThreshold = null;
		if (metricCat == MetricCategory.Summary)
		{
			dangerThreshold = contribModel.getSummaryThresholds().getDangerThreshold();
		} else if (metricCat == MetricCategory.Location)
		{
			dangerThreshold = contribModel.getLocationsThresholds().getDangerThreshold();
		}
		Assertion.wilyAssert(dangerThreshold != null);

		return dangerThreshold;
	}

	/**
	 * Caution counterpart of getDangerThresholdModel, with the same category rule and assertion.
	 */
	private AlertThresholdModel getCautionThresholdModel(EntityAlertContributorModel contribModel, MetricCategory metricCat)
	{
		AlertThresholdModel cautionThreshold = null;
		if (metricCat == MetricCategory.Summary)
		{
			cautionThreshold = contribModel.getSummaryThresholds().getCautionThreshold();
		} else if (metricCat == MetricCategory.Location)
		{
			cautionThreshold = contribModel.getLocationsThresholds().getCautionThreshold();
		}
		Assertion.wilyAssert(cautionThreshold != null);
		return cautionThreshold;
	}
	
	/**
	 * Looks up the configuration bundle by name and returns null when it is not found. isSupported
	 * depends on this null to report the problem.
	 */
	public static ThornhillBundle getStorageBundle(IUserInterfaceServices uiServices)
	{
		ThornhillBundle adminBundle;
		try
		{
			adminBundle = uiServices.getAllManagersHandle().getBundleManager().findBundle("Triage Map Configurations");
		} catch (ConstructNotFoundException e)
		{
			return null;
		}
		return adminBundle;
		
	}
	

}
