package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserPropertiesMapAdaptor;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillAgentTableModel;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyIntegerTextField;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class TransactionTraceSessionDialog extends AValidatableProducingModalDialog 
implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KWilyUserInterfaceConstants, KValidationConstants, IValidatable, IStateSaver {
	public static final String kWindowPrefix = "TTSessionDialog";
	public static final String kTraceDurationTextFieldPrefix = ".DurationValueText";
	public static final String kTraceTransactionLimitFieldPrefix = ".TransactionLimitText";
	public static final int kTTDefaultDurationValue = 10; // 10 minutes
	public static final int kThresholdWarningCutoff = 1000;
	private ThornhillUserProperties fUserProperties;
	private static final int kDurationFieldColumns = 3;
	private WilyIntegerTextField fDurationField;
	private JRadioButton fTraceAgentSetRadioButton;
	private JRadioButton fTraceAllAgentsRadioButton;
	private JButton fOkButton;
	private TransactionTracerAgentTableModel fAgentTableModel; 
	private TableSorter_v2 fSortTableModel;
	/**
	 * 560 + 110 = 670 pixels. The table uses the same width so both halves of the dialog line up.
	 */
	private static final int kFilterWidth = 560+110;
	private static final int kFilterHeight = 170;
	private static final int kTableWidth = kFilterWidth;
	private static final int kTableHeight = 160;
	private TooltipSavyJTable fTable;
	private JScrollPane fTableScroller;
	private Color fSelectionBackgroundColor;
	private AgentTableModelListener fAgentTableModelListener;
	private final AgentManager fAgentManager;
	private FilterPanelWrapper[] fFilterPanels;

	TransactionTraceSessionDialog(IGenericServices genericServices, ThornhillUserProperties userProperties, 
			AgentManager agentManager, Component parentComponent, ATransactionTraceFilterPanelFactory[] filterFactories) {
		super(genericServices, parentComponent, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("ITTSessionDialogName"));
		
		/* collect the filter panels of all factories */
		LinkedList<FilterPanelWrapper> filterPanelist = new LinkedList<FilterPanelWrapper>(); 
		// Panels keep factory order, then each factory's own order. That order fixes the display,
		// the accept actions, and which panel counts as first by default.
		for (ATransactionTraceFilterPanelFactory filterFactory:filterFactories) {
			for (ATransactionTraceFilterPanel filterPanel:filterFactory.getTransactionTraceFilterPanels()) {
				filterPanelist.add(new FilterPanelWrapper(filterPanel));
			}
		}
		//convert the linked list back to an array
		fFilterPanels = new FilterPanelWrapper[filterPanelist.size()];
		fFilterPanels = filterPanelist.toArray(fFilterPanels);
		
		fUserProperties = userProperties;
		fAgentManager = agentManager;
		NexusManager nexusManager = agentManager.getConsole().getAllManagersHandle().getNexusManager();
		IUserService userService = MessageServiceFactory.getServiceSafe(nexusManager.getIsengardClient().getMainPO(), IUserService.class);
		IDomainSpecifier domainSpec = null;
		try {
			// Any failure fetching the visible domains falls back to matching every domain instead
			// of failing the dialog.
			domainSpec = userService.getTransactionTracerVisibleDomainSpecifier(nexusManager.getSessionToken());
		} catch (Exception e) {
			// in case of error, match all domains
			domainSpec = new MatchAllDomainSpecifier();
		}
		fAgentTableModel = new TransactionTracerAgentTableModel(genericServices, agentManager, domainSpec);
		fSortTableModel = new TableSorter_v2(fAgentTableModel);
		// The UI must exist before restoring state, because restoring writes into the duration
		// field and the filter panels.
		buildUI();

		// restore any user prefs
		IStateSaver_restoreState(new ThornhillUserPropertiesMapAdaptor(getModuleFeedback(), fUserProperties), 
				kWindowPrefix);
		// This runs after restoring, since restoring can change which filters are selected.
		enableOrDisableOKBasedOnFilterSelections();
	}
	
	private class AgentTableModelListener implements TableModelListener {
		private boolean firstChange = true;
		public void tableChanged(TableModelEvent event) {
			// Sort the data
			fSortTableModel.tableChanged(event);
			// sort by the first column
			fSortTableModel.sortByColumn(0);
			
			// enable the agent selection radio button only if there is one or more 
			// agents in the tool to select from
			boolean modelHasRows = fAgentTableModel.getRowCount() > 0;	
			fTraceAgentSetRadioButton.setEnabled(modelHasRows);
			// With no agents there is nothing to pick, so the choice falls back to all agents,
			// which needs no selection to pass validation.
			if (! modelHasRows) {
				fTraceAgentSetRadioButton.setSelected(false);
				fTraceAllAgentsRadioButton.setSelected(true);
			} else if (firstChange) {	// to be done the first time we get any data
				firstChange = false;
				// select the first agent
				fTable.setRowSelectionInterval(0, 0);			
			}
		}
	}
	
	private void buildUI() {		
		// give it some padding
		JPanel content = new JPanel();
		content.setBorder(new EmptyBorder(5, 10, 5, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		content.setLayout(gridBagLayout);
		
		// panel for all transaction trace choices
		JPanel traceTypePanel = new JPanel();
		traceTypePanel.setLayout(new BoxLayout(traceTypePanel, BoxLayout.Y_AXIS));
		Border traceTypeBorder = new TitledBorder(getLocalizedString("ITTDialogTraceTraceType"));
		traceTypePanel.setBorder(traceTypeBorder);

      // add each of the added transaction trace filter panels which are radio buttons
		TraceFilterPanelSelectionListener panelSelectionListener = new TraceFilterPanelSelectionListener();
		for (int i = 0; i < fFilterPanels.length; i++) {
		   traceTypePanel.add(fFilterPanels[i]);
		   fFilterPanels[i].addPanelSelectionListener(panelSelectionListener);
		}
		
      // for accessibility
      AccessibilityUtils.setAccessibleName(traceTypePanel, getLocalizedString("ITTDialogTraceTraceType"));
      AccessibilityUtils.setWilyOnFocusTitledBorder(traceTypePanel, traceTypeBorder);

      JScrollPane filterScrollPane = new JScrollPane(traceTypePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filterScrollPane.setPreferredSize(new Dimension(kFilterWidth, kFilterHeight));
		
		// make the filter panel add into the left-hand side of the dialog
		JPanel filterContainer = new JPanel(new BorderLayout());
		filterContainer.add(filterScrollPane, BorderLayout.CENTER);

      // duration specified
      fDurationField = new WilyIntegerTextField(getGenericServices(), kDurationFieldColumns);
      AccessibilityUtils.setFormFieldAccessibleTitle(getLocalizedString("ITTSessionDialogThresholdDuration") , fDurationField);
      JPanel durationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      durationPanel.add(new JLabel(getLocalizedString("ITTSessionDialogThresholdDuration")));
      durationPanel.add(fDurationField);
	  filterContainer.add(durationPanel, BorderLayout.SOUTH);		
      
		// make the filter panel add into the top half of the left side of the dialog
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 0.5;
		constraints.weighty = 0.5;
		constraints.gridx = 0;
		constraints.gridy = 0;
		content.add(filterContainer, constraints);		
		
		// panel to contain the radio buttons and a box to hold them, for lay-out purposes
		JPanel agentContainer = new JPanel(new BorderLayout());

		// add radio buttons
		JPanel radioPanel = new JPanel(new BorderLayout());

		fTraceAllAgentsRadioButton = new JRadioButton(getLocalizedString("ITTSessionDialogTraceAllAgentsRadio"));
		fTraceAllAgentsRadioButton.setSelected(true);
		fTraceAllAgentsRadioButton.addActionListener(new AgentRadioButtonListener());
		radioPanel.add(fTraceAllAgentsRadioButton, BorderLayout.NORTH);

		fTraceAgentSetRadioButton = new JRadioButton(getLocalizedString("ITTSessionDialogTraceAgentsRadio"));
		fTraceAgentSetRadioButton.setEnabled(false);
		fTraceAgentSetRadioButton.addActionListener(new AgentRadioButtonListener());
		radioPanel.add(fTraceAgentSetRadioButton, BorderLayout.SOUTH);
		agentContainer.add(radioPanel, BorderLayout.NORTH);

		// build the table view
		fTable = new TooltipSavyJTable();
		fTable.setModel(fSortTableModel);
		fAgentTableModel.addTableModelListener(fTable);
		fAgentTableModelListener = new AgentTableModelListener();
		fAgentTableModel.addTableModelListener(fAgentTableModelListener);
		fTable.setCellSelectionEnabled(false);
		fTable.setColumnSelectionAllowed(false);
		fTable.setRowSelectionAllowed(true);
		fSortTableModel.setTableHeader(fTable.getTableHeader());
		fTable.setSelectionModel(fSortTableModel.getSortedSelectionModel());
		
		// put the table in a scroll pane
		fTableScroller = new JScrollPane(fTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		fTableScroller.setPreferredSize(new Dimension(kTableWidth, kTableHeight));
		agentContainer.add(fTableScroller, BorderLayout.CENTER);
		// set them to initially be disabled
		// disable both the scrollbar and the wheel scrolling
		fTableScroller.getVerticalScrollBar().setEnabled(false);
		fTableScroller.setWheelScrollingEnabled(false);
		// The look-and-feel selection colour is captured before the disabled colours overwrite it.
		fSelectionBackgroundColor = fTable.getSelectionBackground();
		// The table starts disabled to match the initial "all agents" choice.
		setToDisabledTableColors(fTable);
		
		// make it have a border
		Border agentBorder = new TitledBorder(getLocalizedString("ITTDialogTraceAgents"));
		agentContainer.setBorder(agentBorder);

		// for accessibility
		AccessibilityUtils.setAccessibleName(agentContainer, getLocalizedString("ITTDialogTraceAgents"));
		AccessibilityUtils.setWilyOnFocusTitledBorder(agentContainer, agentBorder);

		// make the agent table view add into the bottom half of the left side of the dialog
		constraints.weightx = 0.5;
		constraints.weighty = 0.5;
		constraints.gridx = 0;
		constraints.gridy = 1;
		content.add(agentContainer, constraints);
		
		// make these radio buttons exclusive
		ButtonGroup group = new ButtonGroup();
		group.add(fTraceAgentSetRadioButton);
		// The group makes the two agent choices mutually exclusive. "All agents" starts selected
		// and the agent-set button starts disabled until rows arrive.
		group.add(fTraceAllAgentsRadioButton);
		
		// add the OK button
		fOkButton = new JButton(getLocalizedString("OK"));
		fOkButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
		getRootPane().setDefaultButton(fOkButton);
		// add the cancel button
		JButton cancelButton = new JButton(getLocalizedString("Cancel"));
		cancelButton.addActionListener(getCancelAction());
		// put them in the bottom region
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(fOkButton);
		buttonPanel.add(cancelButton);
		// lay-out the main dialog
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(content, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		// set this as the dialog
		setContentPane(mainPanel);
		pack();
		// make the dialog size match its preferred size
		setSize(getPreferredSize());
	}

	/**
	 * at least one parameter filter must be set to allow the transaction to proceed
	 */
	void enableOrDisableOKBasedOnFilterSelections() {
	   fOkButton.setEnabled(isAtLeastOneFilterSelected());
	}

	private boolean isAtLeastOneFilterSelected() {
      for (int i = 0; i < fFilterPanels.length; i++) {
         if (fFilterPanels[i].isPanelSelected()) {
            return true;
         }
      }
      return false;
	}
	
	private String getLocalizedString(String key) {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}

	protected IValidatable getValidatable() {
		return this;
	}
	
	/**
	 * Accept actions from the filter panels run first, in panel order, and the dialog's own accept
	 * runs last. Panels without an action are skipped.
	 */
	protected IExtendedAction getAcceptAction() {
		CompoundExtendedAction acceptAction = new CompoundExtendedAction();
		for (int i = 0; i < fFilterPanels.length; i++) {
			IExtendedAction action = fFilterPanels[i].getAcceptAction();
			if (action != null) {
				acceptAction.addExtendedAction(action);
			}
		}
		acceptAction.addExtendedAction(super.getAcceptAction());
		return acceptAction;
	}
		
	public Object getProduction() {
	   List<ITransactionTraceFilter> filters = new LinkedList<ITransactionTraceFilter>();
	   for (int i = 0; i < fFilterPanels.length; i++) {
	      if (fFilterPanels[i].isPanelSelected()) {
	         filters.add(fFilterPanels[i].getTransactionTraceFilter());
	      }
	   }
		IAgentNameSpecifierIgnoringDomain agents = getSelectedAgents();
		// Minutes become milliseconds in int arithmetic, e.g. 10 -> 600,000; the accepted maximum
		// of 720 gives 43,200,000, which fits in an int.
		long duration = fDurationField.getIntValue()*60*1000; //convert minutes to milliseconds
		// Producing the result also saves the dialog's settings, so they are kept only when the
		// dialog is accepted.
		IStateSaver_saveState(new ThornhillUserPropertiesMapAdaptor(getModuleFeedback(), fUserProperties), "");
      ITransactionTraceFilter overallFilter;
		// A single filter is used as is. Any other count is combined with AND, and validation
		// ensures at least one filter is selected.
		if (filters.size() == 1) {
		   overallFilter = filters.get(0);
		} else {
		   overallFilter = new AndTransactionTraceFilter(filters.toArray(new ITransactionTraceFilter[0]));
		}
		return new com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria
		   (agents, overallFilter, duration, fAgentManager.getConsole().getAllManagersHandle().getTransactionTracerManager().getTransactionTraceLimit(), false);
	}

	
	private IAgentNameSpecifierIgnoringDomain getSelectedAgents() {
		IAgentNameSpecifierIgnoringDomain agentSpecifier;
		if (fTraceAgentSetRadioButton.isSelected()) {
			int[] selectedRows = fTable.getSelectedRows();
			IAgentNameSpecifierIgnoringDomain[] agentNameSpecifiers = new IAgentNameSpecifierIgnoringDomain[selectedRows.length];
			for (int i = 0; i < selectedRows.length; i++) {
			   // sorting and selection are not connected
				int sortedRow = fSortTableModel.getSortIndex(selectedRows[i]);
				ThornhillAgent selectedAgent = fAgentTableModel.getAgent(sortedRow);
				agentNameSpecifiers[i] = new MatchExactAgentNameSpecifierIgnoringDomain(selectedAgent.getAgentName());
			}
			// An empty selection would give an OR of nothing. Validation rejects that case
			// whenever the agent-set button is selected.
			agentSpecifier = new BooleanOrAgentNameSpecifierIgnoringDomain(agentNameSpecifiers);
		} else {
			agentSpecifier = new MatchAllAgentNameSpecifierIgnoringDomain();
		}
		return agentSpecifier;
	}
	
	
	
	public void IValidatable_validate(int validationConstraintFlags)
			throws ValidationException {
		// Checks run in this order and the first failure is thrown: filter presence, each panel,
		// duration, then agent selection.
		if (!isAtLeastOneFilterSelected()) {
         ILocalizableMessage msg = new SimpleLocalizableMessage("ITTSessionDialogParameterFilterMsg");
         throw new ValidationException(msg, false);		   
		}
		for (int i = 0; i < fFilterPanels.length; i++) {
			fFilterPanels[i].IValidatable_validate(validationConstraintFlags);
		}

		// Validate the duration
		boolean shouldThrow = false;
		try {
			fDurationField.IValidatable_validate(12);
		} catch (ValidationException e) {
			shouldThrow = true;
		}
		// The accepted range is 1 to 720 minutes (12 hours). Focus moves to the duration field so
		// the user lands on the bad value.
		if (shouldThrow || fDurationField.getIntValue() > 720L){
			fDurationField.requestFocus();
			String minString = Long.toString(1L);
			String maxString = Long.toString(720L);
			ILocalizableMessage msg = new FormattedLocalizableMessage("ITTSessionDialogInvalidDurationMsg", minString, false, maxString, false);  
			throw new ValidationException(msg, false);
		}
		if (fTraceAgentSetRadioButton.isSelected() && fTable.getSelectedRows().length == 0) {			
			ILocalizableMessage msg = new SimpleLocalizableMessage("ITTSessionDialogNoSelectionMsg");
			throw new ValidationException(msg);
		}
	}

	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0);
	}

	/**
	 * Utility method to set the colors of a table to the disabled colors used by the look and feel.
	 * The selection background is set to the table background color.
	 * @param table
	 */
	private static final void setToDefaultTableColors(JTable table) {
		Color colorTableBackground = UIManager.getColor("Table.background");
		Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");
		if (colorButtonDisabledForeground == null) {
			// Some look and feels define no disabled button foreground, so the label one is used
			// instead.
			colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");
		}
		// Making the selection background the same as the table background hides any existing
		// selection while the table is disabled.
		table.setSelectionBackground(colorTableBackground);
		table.setSelectionForeground(colorButtonDisabledForeground);
		table.setBackground(colorTableBackground);
		table.setForeground(colorButtonDisabledForeground);
		table.getTableHeader().setForeground(colorButtonDisabledForeground);
	}
	
	/**
	 * Utility method to disable a table and set its colors to the disabled colors used by the look and feel.
	 * The selection background is set to the table background color.
	 * @param table
	 */
	public static final void setToDisabledTableColors(JTable table) {
		table.setEnabled(false);
		table.getTableHeader().setEnabled(false);
		// Disallowing row selection keeps clicks on the disabled table from changing the agent
		// selection.
		table.setRowSelectionAllowed(false);
		setToDefaultTableColors(table);
	}
	
	/**
	 * Utility method to enable a table and set its colors to the default enabled colors used by the look and feel.
	 * @param table
	 */
	public static final void setToEnabledTableColors(JTable table, Color selectionBackgroundColor) {
		table.setEnabled(true);
		table.getTableHeader().setEnabled(true);
		table.setRowSelectionAllowed(true);
		table.setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
		table.setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
		table.setBackground(UIManager.getColor("Table.background"));
		table.setForeground(UIManager.getColor("Table.foreground"));
		table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));
	}
	
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
      for (int i = 0; i < fFilterPanels.length; i++) {
         fFilterPanels[i].IStateSaver_saveState(stateContainer, keyPrefix);
      }
	   // The duration key is always built from kWindowPrefix and ignores keyPrefix, so saving and
	   // restoring use the same key.
	   fDurationField.IStateSaver_saveState(stateContainer, kWindowPrefix + kTraceDurationTextFieldPrefix);
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
      for (int i = 0; i < fFilterPanels.length; i++) {
         fFilterPanels[i].IStateSaver_restoreState(stateContainer, keyPrefix);
      }
	   // The first panel becomes the default only when nothing was restored as selected and there
	   // are at least two panels.
	   if (! isAtLeastOneFilterSelected() && fFilterPanels.length > 1) {
	      // just select the first if none are selected
	      fFilterPanels[0].setPanelSelected(true);
	      fFilterPanels[0].setEnabled(true);
	   }	   
	   fDurationField.IStateSaver_restoreState(stateContainer, kWindowPrefix + kTraceDurationTextFieldPrefix);
	   // An empty duration after restoring falls back to 10 minutes.
	   if (StringUtils.isEmpty(fDurationField.getText())) {
	      fDurationField.setIntValue(kTTDefaultDurationValue);
	   }
	}

	
	/**
	 * Enables the agent table when the agent set radio button is chosen and disables it otherwise.
	 */
	private class AgentRadioButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Both radio buttons share this listener. Any source other than the agent-set button
			// disables the table.
			boolean doEnable = e.getSource() == fTraceAgentSetRadioButton;
			if (doEnable) {
				setToEnabledTableColors(fTable, fSelectionBackgroundColor);
				// enable both the scrollbar and the wheel scrolling
				fTableScroller.getVerticalScrollBar().setEnabled(true);
				fTableScroller.setWheelScrollingEnabled(true);
				fTableScroller.setEnabled(true);
			} else {
				setToDisabledTableColors(fTable);
				// disable both the scrollbar and the wheel scrolling
				fTableScroller.getVerticalScrollBar().setEnabled(false);
				fTableScroller.setWheelScrollingEnabled(false);
				fTableScroller.setEnabled(false);
			}
			fTableScroller.repaint();
		}
	}
	
	// tear down the agent table model when the dialog closes
	protected void doStandardClose() {
		super.doStandardClose();
		// The agent table model is torn down only after the standard close has run.
		teardown();
	}
	
	protected void teardown() {
		fAgentTableModel.teardown();
	}
	
	/**
	 * The agent table model that is for transaction trace.
	 * Only agents in the visible domain are listed, optionally limited to those
	 * matching an agent expression.
	 */
	public class TransactionTracerAgentTableModel extends ThornhillAgentTableModel {
		private static final long serialVersionUID = 2091264098055384572L;

		private IDomainSpecifier fDomainSpecifier;
		/** True if the agent table is filtered based on agent expression **/			
		private boolean fFilterAgentList = false;
		/** Agent expression which the agent list is filtered against **/
		private String fAgentExpression;

		public TransactionTracerAgentTableModel(IGenericServices genericServices, AgentManager agentManager, IDomainSpecifier domainSpec) {
			super(genericServices, agentManager);
			fDomainSpecifier = domainSpec;
		}

		protected boolean addAgentWithoutFiringChange(ThornhillAgent agent) {
			// Agents outside the domain specifier are never added, whatever the expression filter
			// says.
			if (fDomainSpecifier.matchesAgentName(agent.getAgentName())) {
				// The agent expression is a regular expression and String.matches needs the whole
				// agent name to match, not just a part of it.
				if (fAgentTableModel.isFilterAgentList() && 
						!agent.getAgentName().getAgentName().matches(fAgentTableModel.getAgentExpression())) {
					return false;
				}
				return super.addAgentWithoutFiringChange(agent);
			}
			return false;
		}
		
		public void setFilterAgentList(boolean filterAgentList)	{
			fFilterAgentList = filterAgentList;
		}
		
		public void setAgentExpression(String agentExpression)	{
			fAgentExpression = agentExpression;
		}

		public boolean isFilterAgentList() {
			return fFilterAgentList;
		}

		public String getAgentExpression() {
			return fAgentExpression;
		}
	}

	
	private class TraceFilterPanelSelectionListener implements ActionListener {

      public TraceFilterPanelSelectionListener() {
         super();
      }

      public void actionPerformed(ActionEvent e) {
         // The OK button is re-evaluated on every filter selection change, so it stays enabled
         // only while at least one filter is selected.
         enableOrDisableOKBasedOnFilterSelections();
      }
	   
	}
   /**
    * Updates the filter panels with the given default values
    * @param customFilterValues HashMap of filter values to be set for various filters
    */
	public void updateFilterPanels(HashMap customFilterValues) {
		int customFilterPanelCount = 0;
		for (int i = 0; i < fFilterPanels.length; i++) {
			Collection keys = customFilterValues.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()){
				String filterName = (String)iterator.next();
				String filterValue = (String)customFilterValues.get(filterName);
				String classname = fFilterPanels[i].getMainFilterPanel().getClass().getSimpleName();
				// Keys are matched as prefixes of the panel's simple class name, so one key can
				// reach several panels. The default value is set even when the panel ends up
				// unselected.
				if (classname.startsWith(filterName)){
               fFilterPanels[i].getMainFilterPanel().setDefaultValue(filterValue);					
					// Only the first match clears every selection, so the panels with values given
					// in the map become the only selected ones. Without any match, the current
					// selection is left alone.
					if (++customFilterPanelCount == 1){
						/* set all panels unselected only when we detect our first custom filter above*/
						for (int j = 0; j < fFilterPanels.length; j++){
							fFilterPanels[j].setPanelSelected(false);
						}	
					}
					// A null or empty value still sets the default but leaves that panel
					// unselected.
					if (filterValue != null && !filterValue.isEmpty()){
						fFilterPanels[i].setPanelSelected(true);
					}
				}
			}
		}
		enableOrDisableOKBasedOnFilterSelections();
	}

	/**
	 * This method turns on the filtering of agent list on the basis of agent expression
	 * @param agentExpresion Agent expression which the agent list is filtered against
	 * @param enable True if agent list is to be filtered, false otherwise
	 */
	public void turnOnAgentFiltering(String agentExpresion, boolean enable){
		// The filter is applied only as agents are added, so rows already in the table are not
		// removed by this call.
		fAgentTableModel.setAgentExpression(agentExpresion);
		fAgentTableModel.setFilterAgentList(enable);
	}
}
