/*
 * Table model that lists constructs. Its name column holds a ConstructWrapper, and optional bundle
 * and domain columns are chosen at construction. Two parallel lists are kept, fTableData rows and
 * fConstructList, so that index i in one matches index i in the other. Each add, remove, change
 * and reset updates them together and then calls setDataVectorAsync. Events reach the model
 * through the basket listener from getBasketListener, which turns ThornhillConstructEvents into
 * the notice methods. A row lookup made off the event dispatch thread runs on that thread through
 * invokeAndWait.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.IBasketListener;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("unchecked")
public class ConstructTableModel extends DataSourceTableModel implements KCoreCommonStringsKeys, KThornhillConsoleStringsKeys {
	private static final long serialVersionUID = -8750017816650591666L;
	private boolean    fShowBundle;
	private boolean    fShowDomain;
	/**
	 * These defaults stay when a column is hidden. With only the domain shown, kDomainColumnIndex
	 * becomes 1 and kBundleColumnIndex keeps 1.
	 */
	public int kBundleColumnIndex = 1;
	public int kDomainColumnIndex = 2;

	private List<AThornhillConstruct> fConstructList;   // this list is always of the same order and size as fTableData

	public ConstructTableModel(IGenericServices genericServices, boolean showBundle, boolean showDomain) {
		super(genericServices);
		fShowBundle = showBundle;
		fShowDomain = showDomain;
		initializeColumns();
		fConstructList = Collections.synchronizedList(new LinkedList<AThornhillConstruct>());					// synchronized list
	}

	private void initializeColumns() {
		Vector<String> columnNameKeys = new Vector<String>();
		addColumn(getStringLocalizer().IStringLocalizer_getLocalizedString("Construct_Table_Name_Column_Name"));
		columnNameKeys.add("Construct_Table_Name_Column_Name");
		// The name column is 0, so optional columns start at 1. With bundle and domain both shown,
		// bundle is 1 and domain is 2. With only domain shown, domain is 1.
		int curColNum = 1;
		if (fShowBundle) {
			addColumn(getStringLocalizer().IStringLocalizer_getLocalizedString("Construct_Table_Bundle_Column_Name"));
			columnNameKeys.add("Construct_Table_Bundle_Column_Name");
			kBundleColumnIndex = curColNum++;
		}
		if (fShowDomain) {
			addColumn(getStringLocalizer().IStringLocalizer_getLocalizedString("Construct_Table_Domain_Column_Name"));
			columnNameKeys.add("Construct_Table_Domain_Column_Name");
			// No increment here, because domain is the last optional column.
			kDomainColumnIndex = curColNum;
		}
		int numColumns = columnNameKeys.size();
		// Keys are copied in the same order as the addColumn calls, so key i belongs to column i.
		kColumnNamesKeys = new String[numColumns];
		for(int i = 0; i < numColumns; i++) {
			kColumnNamesKeys[i] = columnNameKeys.get(i);
		}
	}

	@Override
	public Class getColumnClass(int column) {
		// Bundle and domain indexes are always at least 1, so testing them first cannot capture
		// column 0.
		if (column == kBundleColumnIndex || column == kDomainColumnIndex) {
			return String.class;
		} else if (column == 0){
			return ConstructWrapper.class;
		} else {
			return Object.class;
		}
	}

	public IBasketListener getBasketListener() {
		// Each call returns a new listener, and every one of them feeds the same model.
		return new ConstructListener();
	}

	public boolean hasConstructs() {
		return hasItems();
	}

	public AThornhillConstruct[] getConstructs() {
		return getConstructs(new AThornhillConstruct[0]);
	}

	public AThornhillConstruct[] getConstructs(AThornhillConstruct[] constructs) {
		SwingAssertion.assertSwingSafe();
		// toArray fills the given array if it is large enough, or else allocates one of the list's
		// size. The zero-length array from getConstructs() therefore always yields a fresh array.
		return fConstructList.toArray(constructs);
	}

	public AThornhillConstruct getConstruct(int row) {
		// On the event dispatch thread the row is read directly. Otherwise the caller blocks until
		// the lookup runs there, and an interruption or failure in it yields null, the same as an
		// empty wrapper.
		if (SwingUtilities.isEventDispatchThread()) {
			return doGetConstruct(row);
		} else {
			InvokeAndWaitRunnable runObj = new InvokeAndWaitRunnable();
			runObj.setRow(row);
			try {
				SwingUtilities.invokeAndWait(runObj);
			} catch (InterruptedException e) {
				return null;
			} catch (InvocationTargetException e) {
				return null;
			}
			return runObj.getResult();
		}
	}


	private AThornhillConstruct doGetConstruct(int row) {
		// Reads dataVector rather than fTableData. The construct is taken from the
		// ConstructWrapper in column 0.
		Vector rowVector = dataVector.get(row);
		ConstructWrapper wrapper = (ConstructWrapper) rowVector.get(0);
		if(wrapper == null) {
			return null;
		}
		return wrapper.getConstruct();
	}

	public int getConstructRowIndex(AThornhillConstruct construct) {
		SwingAssertion.assertSwingSafe();
		// indexOf matches by equals. A found index is cross-checked against the table row at that
		// position, and a miss is logged at debug level before -1 is returned.
		int row = fConstructList.indexOf(construct);
		if (row >=  0) {
			AThornhillConstruct theConstruct = getConstruct(row);
			Assertion.wilyAssert(construct.equals(theConstruct));
		} else {
			getGenericServices().IGenericServices_getModuleFeedback().debug(
				MessageFormat.format(Messages.getString("ConstructTableModel.UnavailableIndex_Log"), construct.getName() ));
		}
		return row;
	}

	/**
	 * Get the Vector containing the row data for a thornhillConstruct.  If new columns
	 * have been added, they should be included in the vector that is returned.
	 * @param construct
	 * @return The Vector containing data for a row in fTableData. This vector should
	 * have 1 item for every column contained the tableModel
	 */
	@SuppressWarnings("boxing")
	protected Vector<Object> getRowDataForConstruct(AThornhillConstruct construct) {
		Vector<Object> rowData = new Vector<Object>();
		// The wrapper goes first so that column 0 matches getColumnClass. Further cells follow in
		// the order initializeColumns added their columns.
		rowData.add(new ConstructWrapper(construct));

		if (fShowBundle) {
			String bundleName = null;
			if (construct instanceof AThornhillBundledConstruct) {
				AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) construct;
				try {
					// A missing bundle gets the localized "None", the same text as a construct
					// that has no bundle.
					bundleName = bundledConstruct.getThornhillBundle().getName();
				} catch (ConstructNotFoundException e) {
					// treat as None
					bundleName = getStringLocalizer().IStringLocalizer_getLocalizedString("None"); 
				}
			} else {
				bundleName = getStringLocalizer().IStringLocalizer_getLocalizedString("None");
			}
			rowData.add(bundleName);
		}
		if (fShowDomain) {
			String domainName = null;
			if (construct instanceof AThornhillBundledConstruct) {
				AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) construct;
				// Bundled constructs and bundles both supply a domain, and its simple name is
				// shown.
				domainName = bundledConstruct.getThornhillDomain().getSimpleName();
			} else if (construct instanceof ThornhillBundle) {
				ThornhillBundle bundle = (ThornhillBundle) construct;
				domainName = bundle.getThornhillDomain().getSimpleName();
			} else {			// not an bundled construct or domain bundle so treat as "None"
				domainName = getStringLocalizer().IStringLocalizer_getLocalizedString("None");
			}
			rowData.add(domainName);
		}
		return rowData;
	}

	/**
	 * @param construct The construct to add to the TableModel.  It is added to the end of the existing construct list.
	 */
	private void addConstructToTableModelAsync(AThornhillConstruct construct) {
		// Passing true makes a single add publish at once.
		addConstructToTableModelAsync(construct, true);
	}

	private void addConstructsToTableModelAsync(Collection<AThornhillConstruct> constructs) {
		// Rows are gathered first and then appended with one addAll and one setDataVectorAsync.
		// With three constructs and one rejected, two rows are added and published once. With all
		// rejected, nothing is published.
		Collection<Vector<Object>> rows = new ArrayList<Vector<Object>>();
		for (AThornhillConstruct construct : constructs) {
			if(isValidConstructAsync(construct)){
				Vector<Object> rowData = getRowDataForConstruct(construct);
				
				rows.add(rowData);		
				
				// Appended in the same loop step as its row, which keeps the two lists
				// index-aligned.
				fConstructList.add(construct);
			}
			
		}
		if (rows.size() > 0) {
			fTableData.addAll(rows);
			setDataVectorAsync();
		}
	}
	/**
	 * @param construct The construct to add to the TableModel.  It is added to the end of the existing construct list.
	 */
	@SuppressWarnings("unchecked")
	private void addConstructToTableModelAsync(AThornhillConstruct construct, boolean setDataVector) {
		// A rejected construct leaves both lists untouched.
		if(isValidConstructAsync(construct)){
			Vector<Object> rowData = getRowDataForConstruct(construct);
			fTableData.add(rowData);		
			
			fConstructList.add(construct);
			if (setDataVector) {
				setDataVectorAsync();
			}
		}		
	}
	
	/**
	 * Hook for filtering constructs, if true is returned, the construct is rendered, if false the opposite will happen
	 * @param construct
	 */
	protected boolean isValidConstructAsync(AThornhillConstruct construct){
		// Accepts every construct by default. Subclasses override this to filter rows out.
		return true;
	}

	private void removeConstructFromTableModelAsync(AThornhillConstruct construct) {
		// The index is looked up before removal so that the same position can be dropped from
		// fTableData. An absent construct changes nothing.
		int rowIndex = fConstructList.indexOf(construct);
		if (rowIndex !=  -1) {
			fTableData.remove(rowIndex);
			// remove(Object) drops the first equal element, which is the one at rowIndex, since
			// indexOf also returns the first match.
			fConstructList.remove(construct);
			setDataVectorAsync();
		}
	}

	/**
	 * @param construct The translated construct that has been added to the environment
	 */
	public void noticeConstructAvailableAsync(AThornhillConstruct construct) {
		addConstructToTableModelAsync(construct);
	}

    public void noticeConstructsAvailableAsync(Collection<AThornhillConstruct> constructs) {
		addConstructsToTableModelAsync(constructs);
	}

	/**
	 * Called before rewind on available listeners
	 * @param construct
	 */
	public void noticeConstructAvailableAsyncPreRewind(AThornhillConstruct construct) {
		// Passing false lets rows build up without publishing until the post-rewind call.
		addConstructToTableModelAsync(construct, false);
	}

	/**
	 * Called after rewind on available listeners (so vector can be set once, not after every construct)
	 */
	public void noticeConstructAvailableAsyncPostRewind() {
		// Called from the listener's rewound(), this publishes once after all pre-rewind adds.
		setDataVectorAsync();
	}

	public void noticeConstructDisappearedAsync(AThornhillConstruct construct) {
		removeConstructFromTableModelAsync(construct);
	}

	public void noticeConstructsResetAsync() {
		// Both lists are replaced with new empty ones rather than cleared in place, and the
		// construct list is again wrapped as synchronized.
		fTableData = new Vector();
		fConstructList = Collections.synchronizedList(new LinkedList<AThornhillConstruct>());
		setDataVectorAsync();
	}

	public void noticeConstructChangedAsync(AThornhillConstruct construct) {
		// fConstructList is left as is. Only the row at the same index is rebuilt, so row order
		// never shifts on a change.
		int rowIndex = fConstructList.indexOf(construct);
		if (rowIndex !=  -1) {
			Vector<Object> rowData = getRowDataForConstruct(construct);
			fTableData.remove(rowIndex);
			fTableData.add(rowIndex, rowData);
			setDataVectorAsync();
		}
	}

	public void noticeConstructDescriptorChangedAsync(AThornhillConstruct construct, AESEDescriptor previousDescriptor){
		// A null previous descriptor means the notice is ignored.
		if (previousDescriptor != null){
			noticeConstructChangedAsync(construct);
		}
	}

	public void reset() {
		// Same effect as a reset notice: both lists are emptied and the empty table is published.
		noticeConstructsResetAsync();
	}
	
	public void tearDownConstructTableModel() {
		
	}

	public static TableCellRenderer getConstructTableCellRenderer () {
		return new ConstructTableCellRenderer();
	}
    /**
     * This is a cell renderer for this table.  Required for rendering the icons... 
     */
    private static class ConstructTableCellRenderer extends GridTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public ConstructTableCellRenderer() {
            super(Style.BLUE);
        }

        /*
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The cast relies on the base renderer returning a JLabel. Only name-column values,
            // which are wrappers, get an icon.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            if (value instanceof ConstructWrapper) {		
                label.setIcon(((ConstructWrapper)value).getIcon());
            }
            return label;
        }
    }

	/**
	 * A wrapper for ThornhillConstructs that overrides the toString method. 
	 */
	public class ConstructWrapper {
		//---------------------------------------------------------------------
		// Fields
		private final AThornhillConstruct fConstruct;

		public ConstructWrapper(AThornhillConstruct construct) {
			fConstruct = construct;
		}

		@Override
		public String toString() {
			// Gives the name cell its text, because the renderer shows the value's string form.
			return fConstruct.getDisplayName();
		}

		public AThornhillConstruct getConstruct() {
			return fConstruct;
		}

		public Icon getIcon() {
			// The icon is looked up afresh on each call, using the construct's image key.
			return fGenericServices.IGenericServices_getImageBroker().getImageIcon(fConstruct.getImageKey());
		}
	}

	private class ConstructListener implements IBasketListener {
		//---------------------------------------------------------------------

		public void basketableChanged(AListenerEvent changeEvent) {
			// Each event is cast to ThornhillConstructEvent, and any other event type fails the
			// cast.
			noticeConstructChangedAsync(((ThornhillConstructEvent) changeEvent).getThornhillConstruct());
		}

		public void basketablesAvailable(Collection availableEvents) {
			// Collected into one batch so that many available events cause a single publish.
			List<AThornhillConstruct> constructs = new ArrayList<AThornhillConstruct> ();
			for (Iterator it = availableEvents.iterator(); it.hasNext(); ) {
				ThornhillConstructEvent event = (ThornhillConstructEvent)it.next();
				constructs.add(event.getThornhillConstruct());
			}
			noticeConstructsAvailableAsync(constructs);
		}

		public void basketablesDisappeared(Collection disappearedEvents) {
			// Disappearances are removed one at a time, and each removal publishes separately.
			for (Iterator it = disappearedEvents.iterator(); it.hasNext(); ) {
				ThornhillConstructEvent event = (ThornhillConstructEvent)it.next();
				noticeConstructDisappearedAsync(event.getThornhillConstruct());
			}
		}

		public void rewound(AListenerEvent basketListenerRewindEvent) {			
			// The end of a rewind is the point where the rows added before the rewind are
			// published.
			noticeConstructAvailableAsyncPostRewind();
		}
	}

	
	/**
	 * Only its run method is used, handed to invokeAndWait. fResult is written on the event
	 * dispatch thread and read after invokeAndWait returns.
	 */
	private class InvokeAndWaitRunnable extends Thread {
		int fRow;
		AThornhillConstruct fResult;

		@Override
		public void run() {
			fResult = ConstructTableModel.this.doGetConstruct(fRow);
		}

		void setRow(int r) {
			fRow = r;
		}
		
		AThornhillConstruct getResult() {
			return fResult;
		}
	}
}
