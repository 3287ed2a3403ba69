/*
 * A read-only panel that shows the constructs of one item type in a scrollable list, using a
 * listening list model supplied by the Thornhill user interface. Callers hook in through the
 * forwarded mouse and selection listeners, and read or set the selection as construct arrays. The
 * selection mode (single or multiple) is fixed in the constructor. tearDownConstructListPanel
 * releases both the cell renderer and the model, and the panel should not be used afterwards.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJList;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class ConstructListPanel extends JPanel {

    private static final long serialVersionUID = 6356573205249512253L;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private JList fList;
	private ThornhillCellRenderer fCellRenderer;
	private ItemType fItemType;
	
	public ConstructListPanel(IGenericServices genericServices, ThornhillUserInterface ui, ItemType itemType, boolean allowMultipleSelection) {
		fGenericServices = genericServices;
		fThornhillUI = ui;
		fItemType = itemType;
		fList = new ExtendedJList();
		// makeListModel runs from the constructor, so an override runs before a subclass's own
		// fields are initialized.
		fList.setModel(makeListModel());
		fList.setSelectionMode(allowMultipleSelection? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		fCellRenderer = new ThornhillCellRenderer(this.getStringLocalizer(), this.getImageBroker(), true);
		fList.setCellRenderer(fCellRenderer);
		JScrollPane scrollPane = new JScrollPane(fList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(scrollPane);
	}
	
	protected IListeningListModel makeListModel() {
		return getThornhillUI().newConstructListModelInstanceFromItemType(this.getItemType());
	}
	
	public ItemType getItemType() {
		return fItemType;
	}
	
	public void tearDownConstructListPanel() {
		fCellRenderer.tearDownCellRenderer();
		// Assumes the model is still the IListeningListModel set in the constructor; replacing it
		// with another model type would fail this cast.
		IListeningListModel clm = (IListeningListModel)fList.getModel();
		clm.teardown();
	}
	
	protected ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}
	
	private IGenericServices getGenericServices() {
		return fGenericServices;
	}
	
	private IStringLocalizer getStringLocalizer() {
		return this.getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	private ImageBroker getImageBroker() {
		return this.getGenericServices().IGenericServices_getImageBroker();
	}
	
	/**
	 * Overridden to forward to the inner list, so listeners get clicks on the rows and not on the
	 * panel itself.
	 */
	public void addMouseListener(MouseListener l) {
		fList.addMouseListener(l);
	}
	
	public void addListSelectionListener(ListSelectionListener listener) {
		fList.addListSelectionListener(listener);
	}
	
	public AThornhillConstruct[] getSelectedConstructs() {
		// getSelectedValues returns the selected elements in increasing index order, converted
		// here to a construct array.
		return (AThornhillConstruct[])ArrayUtilities.mutateArray(fList.getSelectedValues(), AThornhillConstruct.class);
	}
	
	/**
	 * Returns the first selected construct in list order, or null when nothing is selected.
	 */
	public AThornhillConstruct getSelectedConstruct() {
		AThornhillConstruct[] constructs = this.getSelectedConstructs();
		if(constructs.length == 0) return null;
		return constructs[0];
	}
	
	public boolean isConstructSelected() {
		if (fList.getSelectedValue() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Matches in one forward scan, so the given constructs must be in the model's order. For model
	 * [A, B, C] and constructs [C, A], C matches at row 2, the scan then ends, and only C is
	 * selected. constructs must be non-null, and an empty model leaves the selection unchanged.
	 */
	public void setSelectedConstructs(AThornhillConstruct[] constructs) {
		int[] indices = new int[constructs.length];
		int count = fList.getModel().getSize();
		
		if(count <= 0) return;
		Component[] comps = fList.getComponents();
		
		if(comps.length != count) Assertion.wilyAssert(true);
		int j=0;
		for(int i=0;j<constructs.length && i<count;i++) {
			if (fList.getModel().getElementAt(i).equals(constructs[j])) {
				indices[j] = i;
				j++;
			}
		}
		if(j != constructs.length-1) Assertion.wilyAssert(true);
		// Only the j matched indices are kept, so unmatched trailing slots are dropped.
		fList.setSelectedIndices(Arrays.copyOf(indices, j));
	}
	
	
	public void setSelectedConstruct(AThornhillConstruct construct) {
		// The true flag also scrolls the list to the selected construct.
		fList.setSelectedValue(construct, true);
	}
}
