/*
 * Lets a user split constructs of one item type between an available table and an included table,
 * moving them with four buttons backed by undoable actions. Each move updates two sets in step:
 * constructs added to the exclusion filter drop out of the available table, and the same
 * constructs added to the inclusion filter appear in the included table. Both tables are then
 * reset so they filter again. Selection and table-model changes recompute which buttons are
 * enabled, gated by a write-permission check made once at construction. User moves and clearing
 * notify registered selection listeners with the new included set, which can also be saved to and
 * restored from a state map.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ConstructTwoTableChooser extends JPanel
implements KCoreCommonStringsKeys,
KWilyUserInterfaceConstants,
KThornhillConsoleStringsKeys,
KThornhillConsoleImagesKeys,
IStateSaver {
	private static final long serialVersionUID = -8382594387227045218L;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private ItemType fConstructType;
	private AThornhillBundledConstruct fThornhillConstruct;
	/**
	 * Computed once in the constructor and never rechecked; when false, resetActionEnabledStates
	 * keeps every move action disabled.
	 */
	private boolean fHasEditPermission;
	private ConstructTablePanel fAvailableConstructsTablePanel;
	private ConstructTablePanel fIncludedConstructsTablePanel;
	private JButton fAddSelectedButton;
	private JButton fAddAllButton;
	private JButton fRemoveSelectedButton;
	private JButton fRemoveAllButton;
	/**
	 * Together with the inclusion filter below, this holds the record of what is included. A
	 * construct in both filters is hidden on the left and shown on the right, and moveConstructs
	 * always updates the two filters together.
	 */
	private ConstructExclusionFilter fAvailableConstructsExclusionFilter;
	private ConstructInclusionFilter fIncludedConstructsInclusionFilter;
	private IExtendedAction fAddSelectedAction;
	private IExtendedAction fAddAllAction;
	private IExtendedAction fRemoveSelectedAction;
	private IExtendedAction fRemoveAllAction;
	/**
	 * Raw Vector of IThornhillItemSelectionListener. It is created after initUI runs, so it exists
	 * only once construction finishes.
	 */
	private Vector fThornhillItemSelectionListeners;
	/**
	 * Appended to the caller's key prefix, so several choosers can save into one map under
	 * different prefixes.
	 */
	private static final String kIncludedConstructsStateKey = "ConstructTwoTableChooser_IncludedConstructs";

	/**
	 * Passing null panels and filters makes initUI build both tables and their filters itself.
	 */
	public ConstructTwoTableChooser(IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
			IConstructFilter constructFilter,
			ItemType constructType,
                        boolean showDomain,
                        AThornhillBundledConstruct thornhillConstruct) {
		this(genericServices, thornhillUI, constructFilter, constructType, showDomain, thornhillConstruct, null, null, null, null);
	}

	/**
	 * A supplied panel is used as is. initUI creates a filter only when it creates the matching
	 * panel, so the filter passed with a panel is the one that moves will update.
	 */
	public ConstructTwoTableChooser(IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
			IConstructFilter constructFilter,
			ItemType constructType,
                        boolean showDomain,
                        AThornhillBundledConstruct thornhillConstruct,
                        ConstructTablePanel availableConstructsTablePanel,
                        ConstructExclusionFilter availableConstructsFilter,
                        ConstructTablePanel includedConstructsTablePanel,
                        ConstructInclusionFilter includedConstructsFilter) {
		super();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;

		fConstructType = constructType;
		fThornhillConstruct = thornhillConstruct;
		fAvailableConstructsTablePanel = availableConstructsTablePanel;
		fAvailableConstructsExclusionFilter = availableConstructsFilter;
		fIncludedConstructsTablePanel = includedConstructsTablePanel;
		fIncludedConstructsInclusionFilter = includedConstructsFilter;	    
		// Evaluated before the UI is built, using the bundled construct stored just above.
		fHasEditPermission = hasEditPermission();
		initUI(constructFilter, showDomain);
		fThornhillItemSelectionListeners = new Vector();
	}

	/**
	 * Call when the chooser is discarded; it tears down both table panels and all four actions
	 * created by initUI.
	 */
	public void tearDownConstructTwoTableChooser() {
		fAvailableConstructsTablePanel.tearDownConstructTablePanel();
		fIncludedConstructsTablePanel.tearDownConstructTablePanel();

		fAddSelectedAction.IExtendedAction_tearDown();
		fAddAllAction.IExtendedAction_tearDown();
		fRemoveSelectedAction.IExtendedAction_tearDown();
		fRemoveAllAction.IExtendedAction_tearDown();
	}

	protected ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}

	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}

	protected IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	protected ImageBroker getImageBroker() {
		return getGenericServices().IGenericServices_getImageBroker();
	}

	protected ExtendedActionMonitor getActionMonitor() {
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}

	private ItemType getConstructType() {
		return fConstructType;
	}
	
	/**
	 * Returns true when there is no construct being edited, and false when the construct's bundle
	 * or domain can't be found. Otherwise it asks the nexus manager whether write activity is
	 * permitted in that bundle's domain.
	 */
	private boolean hasEditPermission () {
		ThornhillBundle bundle = null;
		IDomain domain = null;

		if (fThornhillConstruct == null) {
			return true;
		}

		try {
			bundle = fThornhillConstruct.getThornhillBundle();
			domain = bundle.getThornhillDomain().getDomain();
		} catch (ConstructNotFoundException e) {
			return false;
		}
		Activity writeActivity = new Activity(Activity.kWrite, this);
		NexusManager nexusManager = fThornhillUI.getAllManagersHandle().getNexusManager();
		return nexusManager.hasPermission(domain, writeActivity);
	}	

	/**
	 * Builds the default tables only when none were supplied, then the buttons, the listeners and
	 * a grid layout. Row 0 holds the headings; row 1 holds the available table, the button column
	 * and the included table.
	 */
	protected void initUI(IConstructFilter availableConstructFilter,
                              boolean showDomain) {
		if (fAvailableConstructsTablePanel == null) {
			fAvailableConstructsExclusionFilter = new ConstructExclusionFilter();
			// The available table combines the caller's filter with the exclusion filter, which
			// hides constructs moved to the included side, and an invalid-construct filter.
			CompoundConstructFilter availableConstructsCompoundFilter = new CompoundConstructFilter(availableConstructFilter,
					fAvailableConstructsExclusionFilter,
					new InvalidConstructExclusionFilter());
			fAvailableConstructsTablePanel = new ConstructTablePanel(getGenericServices(),
					getThornhillUI(),
					availableConstructsCompoundFilter,
					getConstructType(),
					true,
					showDomain,
					false);
			// The accessible name also serves as the heading label added later in this method.
			fAvailableConstructsTablePanel.setAccessibleName(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("AvailableItems",
					getConstructType().getNamePluralLocalizationKey(),
					true));
		}
		if (fIncludedConstructsTablePanel == null) {
			// The included table shows only constructs passed through this inclusion filter.
			fIncludedConstructsInclusionFilter = new ConstructInclusionFilter();
			fIncludedConstructsTablePanel = new ConstructTablePanel(getGenericServices(),
					getThornhillUI(),
					fIncludedConstructsInclusionFilter,
					getConstructType(),
					true,
					showDomain,
					false);
			fIncludedConstructsTablePanel.setAccessibleName(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("IncludedItems",
					getConstructType().getNamePluralLocalizationKey(),
					true));
		}
		// Each button gets an icon, a tooltip, zero margins and an undoable action;
		// setActionForButton links the button to that action.
		fAddSelectedButton = new JButton(getImageBroker().getImageIcon("MoveSelectionRightImage"));
		fAddSelectedButton.setToolTipText(getStringLocalizer().IStringLocalizer_getLocalizedString("AddSelected"));
		fAddSelectedButton.setMargin(kEmptyInsets);
		fAddSelectedAction = new AddSelectedAction();
		WilyUIUtilities.setActionForButton(fAddSelectedAction, fAddSelectedButton);

		fAddAllButton = new JButton(getImageBroker().getImageIcon("MoveAllRightImage"));
		fAddAllButton.setToolTipText(getStringLocalizer().IStringLocalizer_getLocalizedString("AddAll"));
		fAddAllButton.setMargin(kEmptyInsets);
		fAddAllAction = new AddAllAction();
		WilyUIUtilities.setActionForButton(fAddAllAction, fAddAllButton);

		fRemoveSelectedButton = new JButton(getImageBroker().getImageIcon("MoveSelectionLeftImage"));
		fRemoveSelectedButton.setToolTipText(getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveSelected"));
		fRemoveSelectedButton.setMargin(kEmptyInsets);
		fRemoveSelectedAction = new RemoveSelectedAction();
		WilyUIUtilities.setActionForButton(fRemoveSelectedAction, fRemoveSelectedButton);

		fRemoveAllButton = new JButton(getImageBroker().getImageIcon("MoveAllLeftImage"));
		fRemoveAllButton.setToolTipText(getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveAll"));
		fRemoveAllButton.setMargin(kEmptyInsets);
		fRemoveAllAction = new RemoveAllAction();
		WilyUIUtilities.setActionForButton(fRemoveAllAction, fRemoveAllButton);

		// One listener pair serves both tables, so any selection or content change on either side
		// recomputes all four enabled states.
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				resetActionEnabledStates();
			}
		};
		TableModelListener tableModelListener = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				resetActionEnabledStates();
			}
		};
		fAvailableConstructsTablePanel.addListSelectionListener(listSelectionListener);
		fAvailableConstructsTablePanel.addTableModelListener(tableModelListener);
		fIncludedConstructsTablePanel.addListSelectionListener(listSelectionListener);
		fIncludedConstructsTablePanel.addTableModelListener(tableModelListener);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new SimpleVerticalLayout());
		// Pads the button column by 5 pixels on each side; a 5-pixel rigid gap below separates the
		// add pair from the remove pair.
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));	
		buttonPanel.add(fAddSelectedButton);
		buttonPanel.add(fAddAllButton);

		buttonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

		buttonPanel.add(fRemoveSelectedButton);
		buttonPanel.add(fRemoveAllButton);

		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH;
		// Saved so the heading row can have a 5-pixel gap beneath it while the table row goes back
		// to the default insets.
		Insets originalInsets = constraints.insets;
		constraints.insets = new Insets(0, 0, 5, 0);
		// The headings reuse the tables' accessible names.
		this.add(new JLabel(fAvailableConstructsTablePanel.getAccessibleName()), constraints);

		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH;
		this.add(new JLabel(fIncludedConstructsTablePanel.getAccessibleName()), constraints);

		// Only the two tables have weight 1, so extra space is split between them and the button
		// column keeps its preferred size.
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = originalInsets;
		this.add(fAvailableConstructsTablePanel, constraints);

		constraints.weighty = 0.0;
		constraints.weightx = 0.0;
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.NONE;
		this.add(buttonPanel, constraints);

		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.BOTH;
		this.add(fIncludedConstructsTablePanel, constraints);
	}

	/**
	 * Replaces the included set: clearing both filters returns everything to the available side,
	 * then the given constructs are moved across. Listeners are not notified here.
	 */
	public void setIncludedConstructs(AThornhillConstruct[] constructs) {
		fAvailableConstructsExclusionFilter.clear();
		fIncludedConstructsInclusionFilter.clear();
		moveConstructs(constructs, true);
	}

	/**
	 * Moves every construct currently in the included table back to the available side.
	 */
	public void clearIncludedConstructs() {
		moveConstructs(fIncludedConstructsTablePanel.getAllConstructs(), false);
		
		// Tell listeners the included set changed
		noticeIncludedConstructChanged();
	}

	/**
	 * Reads the included table's rows, so the result reflects the inclusion filter as of the last
	 * reset.
	 */
	public synchronized AThornhillConstruct[] getIncludedConstructs() {
		return fIncludedConstructsTablePanel.getAllConstructs();
	}

	/**
	 * Maps each included construct to its ID in the same order. For example, three included
	 * constructs give an array of three IDs, and an empty table gives an empty array.
	 */
	public synchronized AESEConstructID[] getIncludedConstructIDs() {
		AThornhillConstruct[] constructs = fIncludedConstructsTablePanel.getAllConstructs();
		AESEConstructID[] ids = new AESEConstructID[constructs.length];
		for (int i=0; i<constructs.length; i++) {
			ids[i] = constructs[i].getConstructID();
		}
		return ids;
	}

	/**
	 * The caller's array fixes the element type, and the result is cast to it unchecked.
	 */
	public <T extends AThornhillConstruct> T[] getIncludedConstructs(T[] constructs) {
		return (T[]) fIncludedConstructsTablePanel.getAllConstructs(constructs);
	}

	public int getNumIncludedConstructs() {
		return fIncludedConstructsTablePanel.getNumConstructs();
	}

	/**
	 * With permission, add-selected needs a selection on the left and add-all needs any row on the
	 * left; the two remove actions apply the same rules to the right table.
	 */
	private void resetActionEnabledStates() {
		if (fHasEditPermission) {
			fAddSelectedAction.setEnabled(fAvailableConstructsTablePanel.hasSelectedConstructs());
			fAddAllAction.setEnabled(fAvailableConstructsTablePanel.hasConstructs());
			fRemoveSelectedAction.setEnabled(fIncludedConstructsTablePanel.hasSelectedConstructs());
			fRemoveAllAction.setEnabled(fIncludedConstructsTablePanel.hasConstructs());
		} else {
			fAddSelectedAction.setEnabled(false);
			fAddAllAction.setEnabled(false);
			fRemoveSelectedAction.setEnabled(false);
			fRemoveAllAction.setEnabled(false);
		}
	}

	public void addIThornhillItemSelectionListener(IThornhillItemSelectionListener l) {
		fThornhillItemSelectionListeners.add(l);
	}

	public void removeIThornhillItemSelectionListener(IThornhillItemSelectionListener l) {
		fThornhillItemSelectionListeners.remove(l);
	}

	/**
	 * Builds one event holding the current included constructs and passes it to each listener in
	 * registration order.
	 */
	private void noticeIncludedConstructChanged() {
		ThornhillItemSelectionEvent e = new ThornhillItemSelectionEvent(this, getIncludedConstructs());		       
		Enumeration listeners = fThornhillItemSelectionListeners.elements();
		while (listeners.hasMoreElements()) {
			IThornhillItemSelectionListener listener = (IThornhillItemSelectionListener)listeners.nextElement();
			listener.IThornhillItemSelectionListener_valueChanged(e);
		}
	}

	/**
	 * Both filters change before either table resets, so each table filters against the new sets.
	 * For example, moving A to included adds A to both filters, which hides it on the left and
	 * shows it on the right.
	 */
	private void moveConstructs(AThornhillConstruct[] constructs, boolean toIncluded) {
		if (toIncluded) {
			fAvailableConstructsExclusionFilter.addConstructs(constructs);
			fIncludedConstructsInclusionFilter.addConstructs(constructs);
		} else {
			fAvailableConstructsExclusionFilter.removeConstructs(constructs);
			fIncludedConstructsInclusionFilter.removeConstructs(constructs); 
		}
		fAvailableConstructsTablePanel.reset();
		fIncludedConstructsTablePanel.reset();
	}

	/**
	 * Stores the included construct array under the prefixed key.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		stateContainer.put(keyPrefix + kIncludedConstructsStateKey,
						   getIncludedConstructs());
	}

	/**
	 * Reads the array back under the same key and replaces the included set with it, without
	 * notifying listeners.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		setIncludedConstructs((AThornhillConstruct[])stateContainer.get(keyPrefix + kIncludedConstructsStateKey));
	}

	/**
	 * Shared base for the four buttons: a subclass picks which constructs move, and the direction
	 * is fixed when the action is created.
	 */
	private abstract class AMoveConstructsAction extends ATwoWayExtendedAction {
		private AThornhillConstruct[] fConstruuctsToMove;
		private final boolean fToIncluded;

		public AMoveConstructsAction(String actionName, boolean toIncluded) {
			super(actionName);
			fToIncluded = toIncluded;
		}

		protected void doTriggerAction(ActionEvent actionEvent) {			
			// The moved constructs are remembered so undo moves back exactly this set, even if the
			// selection has changed since.
			fConstruuctsToMove = getConstructsToMove();
			moveConstructs(fConstruuctsToMove, fToIncluded);

			// Tell listeners the included set changed
			noticeIncludedConstructChanged();
		}

		/**
		 * Moves the stored set in the opposite direction. After Add All moved A and B, undo
		 * removes A and B from both filters, and they reappear on the left.
		 */
		protected void doUndoAction() {
			moveConstructs(fConstruuctsToMove, !fToIncluded);

			// Tell listeners the included set changed
			noticeIncludedConstructChanged();
		}

		protected abstract AThornhillConstruct[] getConstructsToMove();
	}

	private class AddSelectedAction extends AMoveConstructsAction {
		private static final long serialVersionUID = 7181725074734455929L;

		public AddSelectedAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("AddSelected"), true);
		}

		/**
		 * Takes the rows selected in the available table.
		 */
		protected AThornhillConstruct[] getConstructsToMove() {
		   	return fAvailableConstructsTablePanel.getSelectedConstructs();
		}
	}

	private class AddAllAction extends AMoveConstructsAction {
		private static final long serialVersionUID = 9172122364989522225L;

		public AddAllAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("AddAll"), true);
		}

		/**
		 * Takes every row currently shown in the available table.
		 */
		protected AThornhillConstruct[] getConstructsToMove() {
			return fAvailableConstructsTablePanel.getAllConstructs();
		}
	}

	private class RemoveSelectedAction extends AMoveConstructsAction {
		private static final long serialVersionUID = 1052531864108506216L;
		
		public RemoveSelectedAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveAll"), false);
		}

		/**
		 * Takes the rows selected in the included table.
		 */
		protected AThornhillConstruct[] getConstructsToMove() {
			return fIncludedConstructsTablePanel.getSelectedConstructs();
		}
	}

	private class RemoveAllAction extends AMoveConstructsAction {
		private static final long serialVersionUID = 6545065317868474483L;
		
		public RemoveAllAction() {
			super(getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveAll"), false);
		}

		/**
		 * Takes every row in the included table, emptying it.
		 */
		protected AThornhillConstruct[] getConstructsToMove() {
			return fIncludedConstructsTablePanel.getAllConstructs();
		}
	}
}
