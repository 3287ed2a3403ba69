/*
 * A Swing panel that keeps an editable list of constructs of one item type. The Add button fills
 * it from a construct dialog, the Remove button takes out the selected rows, and an optional drop
 * target adds dropped constructs. The Remove button's enabled state follows the selection, and the
 * list can take focus only while it holds elements. The contents and the construct type can be
 * saved to and restored from a shared state map under prefixed keys.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataFlavor;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Fields are filled by the constructor and by initUI, so no getter or listener is usable before
 * initUI has run.
 */
public class ConstructListChooser extends JPanel implements KThornhillConsoleStringsKeys, IStateSaver {

    private static final long serialVersionUID = -5068410154363858280L;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private JList fList;
	private DefaultListModel fListModel;
	private JButton fRemoveButton;
	/**
	 * Passed to the construct dialog and saved with the state; the drop target reads it only once,
	 * when it is built in initUI, so a later restore does not change what it accepts.
	 */
	private ItemType fConstructType;
	private JPanel fButtonPanel;
	
	/**
	 * Both keys get the caller's keyPrefix, so several choosers can save into one state map
	 * without colliding.
	 */
	private static final String kConstructListStateKey = "ThornhillConstructListPicker_Constructs";
	private static final String kConstructTypesStateKey = "ThornhillConstructListPicker_ConstructTypes";		
	private ThornhillCellRenderer fCellRenderer;
	private IConstructFilter fConstructFilter;
	

	/**
	 * The fields must be assigned before initUI, because initUI's drop target and Add action read
	 * the construct type and filter.
	 */
	public ConstructListChooser(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType constructType, boolean includeDropTarget) {
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fConstructType = constructType;
		fConstructFilter = constructFilter;
		initUI(includeDropTarget);
	}
	
	/**
	 * Releases the cell renderer; call it when the chooser is discarded.
	 */
	public void tearDownConstructListChooser() {
		fCellRenderer.tearDownCellRenderer();
	}
	
	protected ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}
	
	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	/**
	 * These getters each fetch a service from the generic services on every call rather than
	 * caching it.
	 */
	protected IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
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
	
	public ItemType getConstructType() {
		return fConstructType;
	}
	
	/**
	 * Builds a vertical layout with the scrolled list above a panel holding Add and Remove, and
	 * wires the listeners that keep the button enabled state and list focusability in step with
	 * the model.
	 */
	protected void initUI(boolean initDragAndDrop) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		fList = new JList();
		fListModel = new DefaultListModel();		
		fList.setModel(fListModel);
		fCellRenderer = new ThornhillCellRenderer(this.getStringLocalizer(), this.getImageBroker(), false);
		fList.setCellRenderer(fCellRenderer);
		fList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Remove is enabled exactly when one or more rows are selected.
				int numSelected = Array.getLength(fList.getSelectedIndices());
				fRemoveButton.setEnabled(numSelected > 0 ? true : false);
			}
			
		});
		
		// disable the remove button whenever items are removed from the list
		fListModel.addListDataListener(new ListDataListener() {
			
			public void contentsChanged(ListDataEvent e) {
			}
			
			public void intervalAdded(ListDataEvent e) {
			}
			
			public void intervalRemoved(ListDataEvent e) {
				fRemoveButton.setEnabled(false);
			}
			
		});
		
		// The model starts empty, so the list starts out unable to take focus.
		updateListFocus();
		
		// when the list gains focus with nothing selected, select the first item
		fList.addFocusListener(new FocusAdapter() {			
			public void focusGained(FocusEvent e) {
				int index = fList.getSelectedIndex();					
				// -1 means nothing is selected; falling back to row 0 gives keyboard users a
				// selection on focus, and an empty list cannot take focus anyway.
				if (index == -1) {
					index = 0;
				}
				fList.setSelectedIndex(index);
			}
			
		});
		
		
		JButton addButton = new JButton(this.getStringLocalizer().IStringLocalizer_getLocalizedString("Add"));
		addButton.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = -6571660363788076640L;

			public void actionPerformed(ActionEvent actionEvent) {
				// A null result from the dialog is ignored by addConstructs, and focusability is
				// recomputed because the list may have gone from empty to non-empty.
				ConstructListChooser.this.addConstructs(ConstructDialog.promptUserForMultipleConstructs(getGenericServices(), getThornhillUI(), fConstructFilter, ConstructListChooser.this, fConstructType));
				updateListFocus();
			}
			
		});
		
		fRemoveButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Remove"));
		fRemoveButton.setEnabled(false);
		fRemoveButton.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 5816444092203447271L;

			public void actionPerformed(ActionEvent e) {
				// Elements are collected before any removal because removing by index would shift
				// later rows: with rows 1 and 3 selected, removing row 1 first would move the old
				// row 3 to index 2.
				int[] indices = fList.getSelectedIndices();
				int numSelected = Array.getLength(indices);
				Vector itemsToRemove = new Vector();		
				for (int i = 0; i < numSelected; i++) {
					itemsToRemove.add(fListModel.elementAt(indices[i]));
				}
				
				for (int i = 0; i < itemsToRemove.size(); i++) {
					// removeElement drops the first element equal to the collected one.
					fListModel.removeElement(itemsToRemove.elementAt(i));
				}			
				
				fList.clearSelection();
				
				// Recomputed because the removal may have emptied the list.
				updateListFocus();					
			}

		});
		
		JScrollPane scrollPane = new ExtendedJScrollPane(fList);
		scrollPane.setMinimumSize(new Dimension(200, 44));
		fButtonPanel = new JPanel();
		fButtonPanel.add(addButton);
		fButtonPanel.add(fRemoveButton);
		add(scrollPane);
		add(fButtonPanel);
		// The drop target is installed only when the constructor was asked for it.
		if (initDragAndDrop) {
			DnDUtils.initTopLevelDragAndDrop(getGenericServices(), this, new DropConspirator());
		}
	}
	
	protected JPanel getButtonPanel() {
		return fButtonPanel;
	}
	
	protected JList getList() {
		return fList;
	}
	
	protected DefaultListModel getListModel() {
		return fListModel;
	}
	
	/**
	 * Replaces the whole contents; a null array leaves the list empty.
	 */
	public void setConstructs(Object[] constructs) {
		this.getListModel().clear();
		this.addConstructs(constructs);
		updateListFocus();
	}
	
	public void addConstructs(Object[] constructs) {
		if (constructs != null) {
			for (int i = 0, numConstructs = Array.getLength(constructs); i < numConstructs; i++) {
				addConstruct(constructs[i]);
			}
		}
	}
	
	/**
	 * Converts the list to an array and reuses the array overload, so a null list adds nothing.
	 */
	public void addConstructs(List constructs) {
		if (constructs != null) {
			addConstructs(constructs.toArray());
		}
	}
	
	/**
	 * Returns a new array copied from the model in display order, so callers changing it do not
	 * affect the list.
	 */
	public synchronized Object[] getConstructs() {
		int numConstructs = this.getListModel().getSize();
		Object[] constructs = new Object[numConstructs];
		for(int i = 0; i < numConstructs; i++) {
			constructs[i] = this.getListModel().getElementAt(i);
		}
		return constructs;
	}
	
	private void addConstruct(Object construct) {
		this.getListModel().addElement(construct);
		// Revalidates after each single addition so the layout follows the list's new size.
		revalidate();
	}
	
	// the list is focusable only while it contains elements
	private void updateListFocus() {
		fList.setFocusable( fList.getModel().getSize() > 0 );
	}
	
	/**
	 * Stores a snapshot array of the contents and the current construct type.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		stateContainer.put(keyPrefix + kConstructListStateKey, this.getConstructs());
		stateContainer.put(keyPrefix + kConstructTypesStateKey, fConstructType);
	}
	
	/**
	 * A missing list entry gives null, which setConstructs turns into an empty list; the type is
	 * replaced by whatever is stored, possibly null.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		this.setConstructs((Object[])stateContainer.get(keyPrefix + kConstructListStateKey));
		fConstructType = (ItemType)stateContainer.get(keyPrefix + kConstructTypesStateKey);
	}

	/**
	 * Limits drops to the chooser's construct type (as read at construction) and its filter, and
	 * supplies the action that adds the dropped items.
	 */
	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {

		public DropConspirator() {
			super(getActionMonitor(), new ItemType[] { getConstructType() }, true, ConstructListChooser.this, fConstructFilter, getThornhillUI());
		}
		
		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}
		
	}

	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {

		private static final long serialVersionUID = -455847928020829928L;

		public TransferablesDroppedAction() {
			super(getStringLocalizer(), "Drop Items", ConstructListChooser.this);
		}

		/**
		 * Each transferable is read with the generic Thornhill data flavor and cast to a
		 * construct; a failure is handed to throwExtendedActionExceptionFromGenericException. Once
		 * all are added, the chooser is passed to setNewStateFromStateSaver as the state saver.
		 */
		public void transferablesDropped(List transferables) throws ExtendedActionException {
			for (Iterator i = transferables.iterator(); i.hasNext(); ) {
				Transferable transferable = (Transferable)i.next();
				AThornhillConstruct construct = null;
				try {
					construct = (AThornhillConstruct)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor());
				}catch(Exception e) {
					throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
				}
				addConstruct(construct);
			}
			this.setNewStateFromStateSaver(ConstructListChooser.this);
		}

	}
}
