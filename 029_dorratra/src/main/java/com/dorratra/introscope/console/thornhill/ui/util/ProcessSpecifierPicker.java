/*
 * A Swing panel for editing a list of agent-name specifiers. Each row is a text field with its own
 * Remove button, stacked in a GridBagLayout, and a single Add button sits below the rows. The rows
 * live in fSpecifierPairs, and insertESESpecifier and removeESESpecifierPair are the only methods
 * that replace that array. Each of them adds or removes the row's components, recomputes every
 * row's grid constraints, notifies the change listeners and resyncs the Remove buttons' enabled
 * state. Rows come from setAgentNameSpecifiers, from a saved state map, from the undoable Add and
 * Remove actions, or, when drop support is on, from dropped metrics, paths, processes, hosts,
 * agents or metric groupings that replace all current rows. getAgentNameSpecifiers reads the
 * fields back in row order.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUtilities;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements IStateSaver so the whole row list can be written to and rebuilt from a flat map using
 * key prefixes.
 */
public class ProcessSpecifierPicker extends JPanel implements IStateSaver, KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = -2254985091781864887L;
	private IGenericServices fGenericServices;

	/**
	 * Starts as an empty array rather than null, so every count and loop can rely on length. Row i
	 * in this array is also the row shown at grid position START_FIELDS_Y + 2*i.
	 */
	private SpecifierPair[] fSpecifierPairs = new SpecifierPair[0];
	/**
	 * Listeners are told only that something changed, with no details, on every single row
	 * insertion and removal.
	 */
	private Vector fAgentNameSpecifierChangeListeners;
	
	private ThornhillUserInterface fThornhillUI;
	private IConstructFilter fFilter;
	
	/**
	 * Controls both the panel-level drop conspirator installed in initUI and the drag-and-drop
	 * setup of every row field created later.
	 */
	private boolean fIncludeDropTarget;
	

	private GridBagLayout fGBL;
	private JButton fAddButton;
	
	/**
	 * Saved state holds this count under keyPrefix + this key, and row i under keyPrefix + the
	 * part prefix below + i + "_". SpecifierPair then appends its own suffix, so with keyPrefix
	 * "P." row 0's field uses "P.AgentNameSpecifierPicker_ProcessSpecifierPart0_SpecifierPair_".
	 */
	private static final String kProcessSpecifierPartsCountStateKey = "AgentNameSpecifierPicker_ProcessSpecifierPartCount";
	private static final String kProcessSpecifierPartStateKeyPrefix = "AgentNameSpecifierPicker_ProcessSpecifierPart";
	/**
	 * Used as the width of a horizontal strut in the field column, so that column is at least 150
	 * pixels wide even when the fields are narrower.
	 */
	private final int FIELD_WIDTH = 150;

	/**
	 * If includeDropTarget is true, then the selector will drop targets
	 * (note, DEFAULT DROP TARGETS WILL ALSO BE PROPAGATED -- that is,
	 * if you're have a default drop target, then all of the selector's
	 * Components will register themselves as droppees of that DnD service
	 *
	 */
	public ProcessSpecifierPicker(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter filter, boolean includeDropTarget) {
		// Passing null means initUI creates no rows at all, not even an empty one; rows appear
		// only after a set, restore, drop or Add.
		this(genericServices, null, thornhillUI, filter, includeDropTarget);
	}
	
	public ProcessSpecifierPicker(IGenericServices genericServices, AgentNameSpecifierIgnoringDomain[] processSpecifiers, ThornhillUserInterface thornhillUI, IConstructFilter filter, boolean includeDropTarget) {
		fAgentNameSpecifierChangeListeners = new Vector();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fFilter = filter;
		fIncludeDropTarget = includeDropTarget;
			
		initUI(processSpecifiers);
	}
	
	private void initUI(AgentNameSpecifierIgnoringDomain[] processSpecifiers) {
		fGBL = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(fGBL);

		//make the add button
		String addActionName = getStringLocalizer().IStringLocalizer_getLocalizedString("Add");
		Action wrappedAddAction = WilyUIUtilities.makeMonitoredReportingAction(new AddAction(addActionName), getGenericServices(), this);
		fAddButton = new JButton(wrappedAddAction);
		add(fAddButton);

		// With null no rows exist yet, so arrangeAddButton is not run here and the Add button
		// keeps the constraints it was added with until rows are set, restored or added.
		if(processSpecifiers != null) {
			setAgentNameSpecifiers(processSpecifiers);
		}
		
		//get the agent expressions label
		AccessibleContext addButtonAccessibleContext = fAddButton.getAccessibleContext();
		// The button's accessible name gets the same localized text used for the column label
		// prepended, joined with no separator.
		String addButtonRead = addButtonAccessibleContext.getAccessibleName();
		String agentExpr = getStringLocalizer().IStringLocalizer_getLocalizedString("ProcessSpecifierAgentExpressions");
		addButtonAccessibleContext.setAccessibleName(agentExpr + addButtonRead);
		
		//make the agent agentNameSpecifierExpressionsLabel
		gbc.gridx = AGENT_FIELD_X;
		// Rows 0 and 1 are header rows (label, then width strut); specifier rows begin at
		// START_FIELDS_Y, which is 2.
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel labelProcess = new JLabel(agentExpr);
		fGBL.setConstraints(labelProcess, gbc);
		add(labelProcess);
		
		//make the agent field width settors
		gbc.gridy ++;
		// The strut sits alone in row 1 of the field column and only fixes that column's minimum
		// width.
		Component horizontalStrutLeft = Box.createHorizontalStrut(FIELD_WIDTH);
		gbc.gridx = AGENT_FIELD_X;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 1;
		fGBL.setConstraints(horizontalStrutLeft, gbc);
		add(horizontalStrutLeft);
		
		// Makes the whole panel a drop target; DropConspirator supplies the action that turns
		// dropped items into rows.
		if(fIncludeDropTarget) {
			DnDUtils.initTopLevelDragAndDrop(getGenericServices(), this, new DropConspirator());					
		}
	}

	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	public IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	public IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	public ExtendedActionMonitor getActionMonitor() {
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}
	
	public void addIAgentNameSpecifierChangeListener(IAgentNameSpecifierChangeListener listener) {
		fAgentNameSpecifierChangeListeners.add(listener);
	}
	
	public void removeIAgentNameSpecifierChangeListener(IAgentNameSpecifierChangeListener listener) {
		fAgentNameSpecifierChangeListeners.remove(listener);
	}
	
	/**
	 * Listeners are called in the order they were registered, synchronously on the calling thread.
	 */
	private void notifyAgentNameSpecifiersChanged() {
		for(Enumeration listeners = fAgentNameSpecifierChangeListeners.elements(); listeners.hasMoreElements();) {
			IAgentNameSpecifierChangeListener listener = (IAgentNameSpecifierChangeListener)listeners.nextElement();
			listener.IAgentNameSpecifierChangeListener_valueChanged();
		}
	}
		
	/**
	 * Despite the name this leaves exactly one empty row, because a null array makes
	 * setAgentNameSpecifiers add a single blank field.
	 */
	public void setNoAgentNameSpecifiers() {
		setAgentNameSpecifiers(null);
	}
	
	/**
	 * Clears all rows first, and each removal notifies listeners. Then null yields one blank row,
	 * a non-null array yields one row per element, and an empty array yields no rows. Finally the
	 * Add button is placed below whatever rows now exist.
	 */
	public void setAgentNameSpecifiers(IAgentNameSpecifierIgnoringDomain[] processSpecifiers) {
		removeAllESESpecifierPairs();
		if(processSpecifiers == null) {
			addAgentNameSpecifier();
		} else {
			addAgentNameSpecifiers(processSpecifiers);
		}
		
		arrangeAddButton();
		revalidate();
	}
		
	/**
	 * Parses every field in row order. The first field whose text is not a valid name aborts the
	 * call with BadlyFormedNameException. With no rows the result is an empty array.
	 */
	public IAgentNameSpecifierIgnoringDomain[] getAgentNameSpecifiers() throws BadlyFormedNameException, ESEDescriptorException {
		IAgentNameSpecifierIgnoringDomain[] processSpecifiers = new IAgentNameSpecifierIgnoringDomain[getESESpecifierPairsCount()];
		for(int i = 0 ; i < getESESpecifierPairsCount() ; i ++) {
			processSpecifiers[i] = getAgentNameSpecifier(i);
		}
		return processSpecifiers;
	}

	public void setFromAgentNameSpecifier(IAgentNameSpecifierIgnoringDomain[] processSpecifiers) {
		setAgentNameSpecifiers(processSpecifiers);
	}
	
	private void addAgentNameSpecifier() {
		addAgentNameSpecifier((IAgentNameSpecifierIgnoringDomain)null);
	}
	
	private void addAgentNameSpecifiers(IAgentNameSpecifierIgnoringDomain[] processSpecifiers) {
		for(int i = 0 ; i < processSpecifiers.length ; i ++) {
			IAgentNameSpecifierIgnoringDomain processSpecifier = processSpecifiers[i];
			addAgentNameSpecifier(processSpecifier);
		}
	}

	/**
	 * Appends one row per entry of the specifier, using each entry's agent name with the domain
	 * ignored; a specifier with zero entries adds nothing.
	 */
	private void addMetricSpecifierParts(OldMetricSpecifier fullAttributeSpecifier) {
		for(int i = 0 ; i < fullAttributeSpecifier.getEntryCount() ;  i ++) {
			addAgentNameSpecifier(fullAttributeSpecifier.getAgentNameSpecifierIgnoringDomainByIndex(i));
		}
	}
	
	/**
	 * The field is pre-filled from the given specifier, or left blank when it is null, and the row
	 * is appended after the last existing row.
	 */
	private void addAgentNameSpecifier(IAgentNameSpecifierIgnoringDomain processSpecifier) {
		SpecifierPickerAgentNameSpecifierTextField processSpecifierTextField = new
			SpecifierPickerAgentNameSpecifierTextField(getGenericServices(),
				processSpecifier, fThornhillUI, fFilter, fIncludeDropTarget);
		addNewESESpecifierPair(new SpecifierPair(processSpecifierTextField));
		syncActionStates();
	}
	
	/**
	 * Appends a blank row and then fills its field from the map under keyPrefix; used only while
	 * restoring state.
	 */
	private void addMetricSpecifierPart(Map stateContainer, String keyPrefix) {
		SpecifierPair newSpecifierPair = addNewESESpecifierPair();
		newSpecifierPair.IStateSaver_restoreState(stateContainer, keyPrefix);
		syncActionStates();
	}

	/**
	 * Each RemoveAction defers its update with invokeLater, so the enabled states reflect the row
	 * count when the queued tasks run, not when this returns.
	 */
	private void syncActionStates() {
		for(int i = 0 ; i < fSpecifierPairs.length ; i ++) {
			SpecifierPair specifierPair = fSpecifierPairs[i];
			specifierPair.getRemoveAction().syncState();
		}
	}
	
	/**
	 * Always removes the first row until none remain; each removal repositions, notifies and
	 * resyncs, so n rows cause n listener notifications.
	 */
	private void removeAllESESpecifierPairs() {
		while(getESESpecifierPairsCount() > 0) {
			removeESESpecifierPair(fSpecifierPairs[0]);
		}
	}
	
	
	private IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier(int i) 
	throws BadlyFormedNameException {
		assert i <= getESESpecifierPairsCount();
		return fSpecifierPairs[i].getAgentNameSpecifier();
	}
	
	
	/**
	 * Writes the row count first, then each row under its indexed prefix; for two rows the
	 * prefixes end in Part0_ and Part1_.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		//save list c. of metric specifier parts
		stateContainer.put(keyPrefix + kProcessSpecifierPartsCountStateKey, new Integer(getESESpecifierPairsCount()));
		for(int i = 0 ; i < getESESpecifierPairsCount() ; i ++) {
			fSpecifierPairs[i].IStateSaver_saveState(stateContainer, keyPrefix + kProcessSpecifierPartStateKeyPrefix + i + "_");
		}	
	}

	/**
	 * Must run on the Swing event thread. The map must contain the count entry written by
	 * IStateSaver_saveState, since a missing entry makes the Integer cast yield null and intValue
	 * throw a NullPointerException.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		SwingAssertion.assertSwingSafe(this);
		removeAllESESpecifierPairs();
		//get list c. of metric specifier parts
		int partCount = ((Integer)stateContainer.get(keyPrefix + kProcessSpecifierPartsCountStateKey)).intValue();
		// Rows are rebuilt by index, so row i reads exactly the keys that row i wrote during the
		// save.
		for(int i = 0 ; i < partCount ; i ++) {
			addMetricSpecifierPart(stateContainer, keyPrefix + kProcessSpecifierPartStateKeyPrefix + i + "_");
		}
		
		// Still needed when partCount is 0, since then no insertion has run arrangeAddButton for
		// the now-empty panel.
		rearrangeComponentsDueToAddOrRemove();
		syncActionStates();
		revalidate();
	}

	/**
	 * Accepts metric, metric path, process, host, agent and metric-grouping items, passing this
	 * picker, its filter and its UI to the base conspirator; each drop is handled by a fresh
	 * TransferablesDroppedAction.
	 */
	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
		
		public DropConspirator() {
			super(
				ProcessSpecifierPicker.this.getActionMonitor(),
				new ItemType[] {
					MetricItemType.kMetricItemType,
					MetricPathItemType.kMetricPathItemType,
					ProcessItemType.kProcessItemType,
					HostItemType.kHostItemType,
					AgentItemType.kAgentItemType,
					MetricGroupingItemType.kMetricGroupingItemType,
				},
				true,
				ProcessSpecifierPicker.this,
				ProcessSpecifierPicker.this.fFilter,
				ProcessSpecifierPicker.this.fThornhillUI);
		}

		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}
	}
	
	
	/**
	 * A drop replaces the picker's contents. The begin callback clears every row, each item
	 * callback appends rows for one dropped item, and the end callback hands the picker to
	 * setNewStateFromStateSaver as the new state.
	 */
	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {
		private static final long serialVersionUID = -8767022018126628479L;
		
		public TransferablesDroppedAction() {
			super(ProcessSpecifierPicker.this.getStringLocalizer(), "Drop Items", ProcessSpecifierPicker.this);
		}
		
		@Override
		public void beginTransferablesDropped(Component targetComponent, Point targetComponentLocation, int droppedItemCount) {
			// Clearing happens before any item callback, so the dropped items replace the current
			// rows rather than adding to them.
			removeAllESESpecifierPairs();
		}
		
		public void endTransferablesDropped() {
			setNewStateFromStateSaver(ProcessSpecifierPicker.this);
			// A drop that yields no rows, such as items whose specifiers have zero entries, fails
			// this assertion.
			Assertion.wilyAssert(getESESpecifierPairsCount() > 0, Messages.getString("ProcessSpecifierPicker.NoElementsDropError_Log"));
		}
		
		/**
		 * Each item callback converts the item to a metric specifier and appends its entries; the
		 * index argument is not used, so rows follow callback order.
		 */
		public void metricDropped(ThornhillMetric metric, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(metric.getNewMetricSpecifier());			
		}

		public void resourceDropped(ThornhillMetricPath resource, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(resource.getNewMetricSpecifier());						
		}

		public void hostDropped(ThornhillHost host, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(host.getNewMetricSpecifier());									
		}

		public void processDropped(ThornhillProcess process, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(process.getNewMetricSpecifier());												
		}

		public void agentDropped(ThornhillAgent agent, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(agent.getNewMetricSpecifier());															
		}

		/**
		 * Metric groupings supply their specifier through getMetricSpecifier rather than
		 * getNewMetricSpecifier like the other item types.
		 */
		public void metricGroupingDropped(ThornhillMetricGrouping metricGrouping, int index) {
			ProcessSpecifierPicker.this.addMetricSpecifierParts(metricGrouping.getMetricSpecifier());																		
		}
	}
	
	/**
	 * One row: its field, the RemoveAction bound to this exact pair, and the button showing the
	 * wrapped form of that action. Removal finds a pair by identity, so each pair object must
	 * appear in fSpecifierPairs at most once.
	 */
	private class SpecifierPair implements IStateSaver {
		private SpecifierPickerAgentNameSpecifierTextField fProcessSpecifierTextField;
		private RemoveAction fRemoveAction;
		private JButton fRemoveButton;
		
		/**
		 * Appended to the row's prefix so the field's own keys sit under a per-row namespace.
		 */
		private static final String kSpecifierPairStateKeyPrefix = "SpecifierPair_";
		
		protected SpecifierPair(SpecifierPickerAgentNameSpecifierTextField processSpecifierTextField) {
			fProcessSpecifierTextField = processSpecifierTextField;
			fRemoveAction = new RemoveAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Remove"), this);
			// The button gets the monitored wrapper, while fRemoveAction is kept unwrapped so
			// syncActionStates can reach its syncState.
			Action wrappedRemoveAction = WilyUIUtilities.makeMonitoredReportingAction(fRemoveAction, getGenericServices(), ProcessSpecifierPicker.this);
			fRemoveButton = new JButton(wrappedRemoveAction);		
		}
		
		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier()
		throws BadlyFormedNameException {
			return fProcessSpecifierTextField.getAgentNameSpecifierValue();
		}

		public SpecifierPickerAgentNameSpecifierTextField getProcessSpecifierTextField() {
			return fProcessSpecifierTextField;
		}
		
		public RemoveAction getRemoveAction() {
			return fRemoveAction;
		}
		
		public JButton getRemoveButton() {
			return fRemoveButton;
		}
		
		public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
			fProcessSpecifierTextField.IStateSaver_restoreState(stateContainer, keyPrefix + kSpecifierPairStateKeyPrefix);
		}

		public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
			fProcessSpecifierTextField.IStateSaver_saveState(stateContainer, keyPrefix + kSpecifierPairStateKeyPrefix);
		}
		
	}
	
	/**
	 * Returns the new blank row so the Add action can remember it for undo and the restore path
	 * can fill it.
	 */
	protected SpecifierPair addNewESESpecifierPair() {
		SpecifierPickerAgentNameSpecifierTextField processField = new SpecifierPickerAgentNameSpecifierTextField(
				getGenericServices(),
				null, fThornhillUI, fFilter, fIncludeDropTarget);
		
		SpecifierPair newSpecifierPair = new SpecifierPair(processField);
		addNewESESpecifierPair(newSpecifierPair);
		return newSpecifierPair;
	}
	
	/**
	 * Appending means inserting at index count, which insertESESpecifier's range check allows.
	 */
	private void addNewESESpecifierPair(SpecifierPair newSpecifierPair) {
		int newIndex = getESESpecifierPairsCount();
		insertESESpecifier(newIndex, newSpecifierPair);
	}
	
	
	
	
	/**
	 * Recomputes every row's constraints from scratch. Row i's field goes in column AGENT_FIELD_X
	 * and its Remove button in REMOVEBUTTON_FIELD_X, both at gridy START_FIELDS_Y + 2*i, so three
	 * rows land on grid rows 2, 4 and 6.
	 */
	private void rearrangeComponentsDueToAddOrRemove() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = START_FIELDS_Y;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		for(int i = 0 ; i < fSpecifierPairs.length ; i ++) {
			SpecifierPair specifierPair = fSpecifierPairs[i];
			
			gbc.gridx = AGENT_FIELD_X;
			fGBL.setConstraints(specifierPair.getProcessSpecifierTextField(), gbc);
			
			gbc.gridx = REMOVEBUTTON_FIELD_X;
			fGBL.setConstraints(specifierPair.getRemoveButton(), gbc);
			
			gbc.gridy += 2;
		}
		arrangeAddButton();	
	}

	private void arrangeAddButton() {
		//rearrange add button
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 1, 1, 1);
		// Places the Add button at START_FIELDS_Y + max(2n-1, 0): for n=3 that is 7, just below
		// the last field at 6; for n=1 it is 3; for n=0 it is 2, where the first field would go.
		gbc.gridy = START_FIELDS_Y + Math.max((2 * fSpecifierPairs.length -1), 0);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = ADDBUTTON_X;
		gbc.gridwidth = ADDBUTTON_GRIDWIDTH;
		fGBL.setConstraints(fAddButton, gbc);
	}
	
	
	/**
	 * Finds the pair by reference equality and asserts it is present. It then detaches both
	 * components, shrinks the array and lays the rest out again. The old index is returned so
	 * RemoveAction can put the pair back in the same place.
	 */
	protected int removeESESpecifierPair(SpecifierPair specifierPairToRemove) {
		int index = -1;
		for(int i = 0 ;i < fSpecifierPairs.length ; i ++) {
			SpecifierPair nextSpecifierPair = fSpecifierPairs[i];
			if(nextSpecifierPair == specifierPairToRemove) {
				index = i;
				break;
			}
		}
		Assertion.wilyAssert(index != -1, Messages.getString("ProcessSpecifierPicker.RemoveSpecifierError_Log"));
		
		remove(specifierPairToRemove.getProcessSpecifierTextField());
		remove(specifierPairToRemove.getRemoveButton());

		fSpecifierPairs = (SpecifierPair[])ArrayUtilities.removeIndexedElementFromObjectArray(fSpecifierPairs, index, SpecifierPair.class);
		
		rearrangeComponentsDueToAddOrRemove();
		
		notifyAgentNameSpecifiersChanged();
		syncActionStates();
		revalidate();
		
		return index;
	}
	
	int START_WIDTHSETTORS_Y = 0;
	int START_WIDTHSETTORS_X = 0;
	int START_SECONDWIDTHSETTORS_X = 2;
	int START_FIELDS_Y = 2;
	
	/**
	 * Fields occupy column 0 and Remove buttons column 1; the Add button shares the field column.
	 */
	int AGENT_FIELD_X = 0;

	int REMOVEBUTTON_FIELD_X = AGENT_FIELD_X + 1;

	final int ADDBUTTON_X = AGENT_FIELD_X;
	final int ADDBUTTON_GRIDWIDTH = 1;
	
	
	
	/**
	 * Index may range from 0 to the current count inclusive, and index equal to count appends.
	 * Inserting shifts later rows down by one array slot, and the rearrangement moves them two
	 * grid rows down.
	 */
	protected void insertESESpecifier(int index, SpecifierPair newSpecifierPair) {
		Assertion.wilyAssert(index >= 0 && index <= fSpecifierPairs.length, Messages.getString("ProcessSpecifierPicker.InsertSpecifierError_Log", Integer.valueOf(index)));
		fSpecifierPairs = (SpecifierPair[])ArrayUtilities.insertElementIntoObjectArray(
				fSpecifierPairs, newSpecifierPair, index, SpecifierPair.class);

		SpecifierPickerAgentNameSpecifierTextField processField = newSpecifierPair.getProcessSpecifierTextField();
		JButton removeButton = newSpecifierPair.getRemoveButton();

		// New rows copy the panel's current enabled state, so a disabled picker never gains an
		// editable row.
		processField.setEnabled(isEnabled());
		removeButton.setEnabled(isEnabled());
		
		add(processField);
		add(removeButton);
		
		rearrangeComponentsDueToAddOrRemove();
		
		// Each new field is hooked into the default drop target so drops onto a field behave like
		// drops onto the panel.
		if(fIncludeDropTarget) {
			DnDUtils.propagateDefaultDropTargetSync(getGenericServices(), processField);
		}
		
		notifyAgentNameSpecifiersChanged();
		revalidate();
		repaint();
		syncActionStates();
	}
	
	protected int getESESpecifierPairsCount() {
		return fSpecifierPairs.length;
	}
	
	/**
	 * Remembers the pair created by the latest trigger so undo removes exactly that row, wherever
	 * it now sits.
	 */
	private class AddAction extends ATwoWayExtendedAction {
		private static final long serialVersionUID = 5184297606548461459L;
		
		private SpecifierPair fSpecifierPair;

		public AddAction(String name) {
			super(name);
		}

		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {	
			fSpecifierPair = addNewESESpecifierPair();
			syncActionStates();
		}

		public void doUndoAction() {
			removeESESpecifierPair(fSpecifierPair);
			syncActionStates();
		}
	}
	
	/**
	 * Stores the index at removal time; undo reinserts the same pair object, so the field keeps
	 * its text and its Remove button.
	 */
	private class RemoveAction extends ATwoWayExtendedAction {
		private static final long serialVersionUID = -5256673325357485616L;

		private SpecifierPair fSpecifierPair;
		private int fIndex;

		public RemoveAction(String name, SpecifierPair specifierPair) {
			super(name);
			fSpecifierPair = specifierPair;
		}
		
		public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			fIndex = removeESESpecifierPair(fSpecifierPair);
			syncActionStates();
		}

		public void doUndoAction() {
			// the index is the one the pair was removed from, so it is still a valid insertion point
			insertESESpecifier(fIndex, fSpecifierPair);
			// Enabled states are recomputed because the row count just went back up.
			syncActionStates();
		}

		/**
		 * The update is queued on the event thread and runs after any row changes already made.
		 */
		public void syncState() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doTheSync();
				}
			});
		}
		
		private void doTheSync() {
			// The button is enabled only when more than one row exists, so the last row cannot be
			// removed with it; removing one of two rows disables the survivor's button.
			int count = getESESpecifierPairsCount();
			setEnabled(count > 1);
		}
	}
	
	/**
	 * A text field whose validation does not require its contents to exist.
	 */
	private class SpecifierPickerAgentNameSpecifierTextField extends ThornhillAgentNameSpecifierTextField {
		private static final long serialVersionUID = 8830665762325364669L;

		public SpecifierPickerAgentNameSpecifierTextField(IGenericServices genericServices,
				IAgentNameSpecifierIgnoringDomain initialValue,
				ThornhillUserInterface thornhillUI,
				IConstructFilter filter, boolean initDragAndDrop) {
			super(genericServices, initialValue, thornhillUI, filter, initDragAndDrop);
		}

		/**
		 * Only the requirement that the contents exist is dropped; every other constraint still
		 * reaches the parent field's validation.
		 */
		public void IValidatable_validate(int validationConstraints) throws ValidationException {
			validationConstraints = ValidationUtilities.removeValidationRequiresContentsExistFromConstraints(validationConstraints);
			super.IValidatable_validate(validationConstraints);
		}
		
	}
}
