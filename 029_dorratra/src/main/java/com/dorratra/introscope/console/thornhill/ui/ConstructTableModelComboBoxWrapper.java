package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.ui.swing.combobox.ComboBoxModelWrapperForTableModel;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.util.properties.PropertyEventAdapter;
import com.dorratra.util.properties.SingleBooleanPropertyEventAdapter;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 *  This combobox provides a "selected item" but
 * also allows for the "selected item" to be hidden from
 * the combobox TableModel.  As an example, if there is no construct
 * selected in a construct combo box, but the Thornhill environment is 
 * "active", then you might want to highlight the fact that no 
 * construct is selected without actually adding a placeholder
 * object into the TableModel.
 * 
 */
public class ConstructTableModelComboBoxWrapper extends ComboBoxModelWrapperForTableModel {
	
	private static final long serialVersionUID = -72696130370799297L;
	
	//fixed variables
    private ThornhillUserInterface fThornhillUI;
    private ConstructTableModel fConstructTableModel;
	private IStringLocalizer fStringLocalizer;
	private boolean fAllowNoSelection;
	//unfixed variables
	private String fNoConstructDisplayString;
	private AThornhillConstruct fSelectedConstruct;
	private TableSorter_v2 fTableSorter;

	
	private PropertyEventAdapter fUserPropertiesListener;
	private boolean fDisplayDomainAndModuleNames;

	private ThornhillUserProperties fThornhillUserProperties;

    
    /**
     * Constructor
     * @param thornhillUI A ThornhillUserInterface
     * @param constructTableModel A ConstructTableModel
     * @param stringLocalizer A StringLocalizer
     * @param allowNoSelection A boolean, true = allow no construct
     * to be selected, false = a construct must be selected.
     * @param columnToDisplay The column in the model to display.
     */
    public ConstructTableModelComboBoxWrapper(ThornhillUserInterface thornhillUI, ConstructTableModel constructTableModel, IStringLocalizer stringLocalizer, boolean allowNoSelection, int columnToDisplay) {
    	fThornhillUI = thornhillUI;
        // Rows are sorted by the displayed column, so combo box order follows the sorter rather
        // than the insertion order.
        fTableSorter = new TableSorter_v2(constructTableModel);
		fTableSorter.sortByColumn(columnToDisplay);
		setupParameters(fTableSorter, columnToDisplay);
        fStringLocalizer = stringLocalizer;
        fAllowNoSelection = allowNoSelection;
        // This must run after fStringLocalizer and fAllowNoSelection are set, and before the
        // placeholder becomes the initial selected item.
        setupNoConstructDisplayString();
        fConstructTableModel = constructTableModel;
        fSelectedItem = fNoConstructDisplayString;
		fSelectedConstruct = null;

		fUserPropertiesListener = new SingleBooleanPropertyEventAdapter("FullNameSpecifiedPropertyKey") {
            public void singleBooleanPreferenceValueChanged(boolean oldValue, boolean newValue) {
				fDisplayDomainAndModuleNames = newValue;
				fireContentsChanged(ConstructTableModelComboBoxWrapper.this, 0, getSize());
            }
        };

		try {
			fThornhillUserProperties = fThornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
            fThornhillUserProperties.addBroadcastListenerWithRewind(fUserPropertiesListener);
			// If the server is not available, the properties stay null, the full-name flag stays
			// false and teardown skips removing the listener.
			fDisplayDomainAndModuleNames = fThornhillUserProperties.hasFullNameSpecified();
		} catch (ServerNotAvailableException e) {
		}
    }

	/*
	 * @see com.dorratra.ui.swing.combobox.ComboBoxModelWrapperForTableModel#createTableModelListener()
	 */
	@Override
	protected TableModelListener createTableModelListener() {
		return new MyTableModelListener();
	}

	private void setupNoConstructDisplayString() {
    	if(fAllowNoSelection) {
    		fNoConstructDisplayString = fStringLocalizer.IStringLocalizer_getLocalizedString("ConstructComboBoxNoneSelected");   		
    	} else {
    		fNoConstructDisplayString = fStringLocalizer.IStringLocalizer_getLocalizedString("ConstructComboBoxSelectionNeeded");
    	}
    }
    
	@Override
	public void teardown(){
		super.teardown();
		fConstructTableModel.tearDownConstructTableModel();
		if (fThornhillUserProperties != null) {
			if(fUserPropertiesListener != null) {
				fThornhillUserProperties.removeBroadcastListener(fUserPropertiesListener);
			}
		}
	}

	/**
	 * 
	 * @see ComboBoxModelWrapperForTableModel#setSelectedItem(Object)
	 */
	@Override
	public void setSelectedItem(Object anItem) {
		// A null item shows the placeholder string and clears the selected construct. Items that
		// are not DisplayItems also clear the construct.
		if(anItem == null) {
			fSelectedItem = fNoConstructDisplayString;
			fSelectedConstruct = null;
		} else {
			fSelectedItem = anItem;
			if (anItem instanceof DisplayItem) { 
				fSelectedConstruct = ((DisplayItem)anItem).fConstruct;
			} else {
				fSelectedConstruct = null;
			}			
		}
		// An index range of -1 to -1 tells Swing list listeners that the selection changed, not
		// the contents.
		fireContentsChanged(this, -1, -1);
	}
    
    /**
     * Returns the selected item, see {@link #getConstruct} for a more reliable 
     * way to get the selected construct
     * 
     * @see ComboBoxModelWrapperForTableModel#getSelectedItem()
     */
	@Override
	public Object getSelectedItem() {
		return super.getSelectedItem();
	}  
	/**
	 * 
	 * @see ComboBoxModelWrapperForTableModel#getSize()
	 */
	@Override
	public int getSize() {
        // With no-selection allowed, index 0 is the placeholder, so the size is one more than the
        // row count.
        return fAllowNoSelection ? super.getSize() + 1 : super.getSize();
    }

	/**
	 *   Returns the value at the specified location index
	 */
	@Override
	public Object getElementAt(int index) {
		// may be called off the EDT, so the lookup is run on the EDT
		final int finalVersionIndex = index;
		final Object tempData[] = new Object[1];
		if (SwingUtilities.isEventDispatchThread()) {
			tempData[0] = doGetElementAt(index);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						tempData[0] = doGetElementAt(finalVersionIndex);
					}
				});
			} catch (InterruptedException e) {
				fThornhillUI.getConsole().getModuleFeedback().error(e);
			} catch (InvocationTargetException e) {
				fThornhillUI.getConsole().getModuleFeedback().error(e);
			}		
		}
		// Stays null if the event-thread lookup was interrupted or failed.
		return tempData[0];
	}
	
	private Object doGetElementAt(int index) {    
		if(fAllowNoSelection) {
			if(index == 0) {
				return fNoConstructDisplayString;
			} else {
				// Moves past the placeholder. For example, combo index 3 becomes row 2, and that
				// row is then mapped through the sorter.
				index--;
			}
		}    
		int innerIndex = fTableSorter.getSortIndex(index);  
		AThornhillConstruct construct = fConstructTableModel.getConstruct(innerIndex);		
		Object displayValue = fTableModel.getValueAt(index, fColumnToDisplay);
		
		return new DisplayItem(construct, displayValue);
	}
	
	public AThornhillConstruct getConstruct() {
		return fSelectedConstruct;
	}
	
	/**
	 * @param construct
	 */
	public void setConstruct(AThornhillConstruct construct) {
		// If the construct list and the table rows are not in sync, or the
		// construct is not in the table yet, we just remember the selected construct.
		
		if (fConstructTableModel.getConstructs().length != fConstructTableModel.getRowCount()) {
			// not in sync
			fSelectedConstruct = construct;
			return;
		}
		
		if (construct != null) {
			DisplayItem selectedDisplayItem = null;
			int constructRowIndex = fConstructTableModel.getConstructRowIndex(construct);			
			if(constructRowIndex == -1) {
				//initial setting of the data has not happened yet.
				fSelectedConstruct =  construct;
				return;
			}

			Object displayValue = fConstructTableModel.getValueAt(constructRowIndex, fColumnToDisplay);
			selectedDisplayItem = new DisplayItem(construct, displayValue);
			setSelectedItem(selectedDisplayItem);
			
		} else {
			setSelectedItem(fNoConstructDisplayString);
		}
	}

	protected String getThornhillDashboardName(ThornhillDashboard thornhillDashboard) {
		if (fDisplayDomainAndModuleNames) {
			return thornhillDashboard.getFullName();
		} else {
			return thornhillDashboard.getSimpleName();
		}
	}


	private class DisplayItem {
		private AThornhillConstruct fConstruct;
		private Object fDisplayValue;

		DisplayItem(AThornhillConstruct construct, Object displayValue) {
			fConstruct = construct;
			fDisplayValue = displayValue;
		}

		/**
		 * @return The displayValue which will be a name-ish String 
		 * for everything but dashboards which can have "user properties" associated with them
		 */
		@Override
		public String toString() {
			if (fConstruct instanceof ThornhillDashboard) {
				return getThornhillDashboardName((ThornhillDashboard)fConstruct);
			} else {
				return fDisplayValue.toString();
			}
		}

		/**
		 * Two items are equal when they wrap the same construct, or when both wrap none. The
		 * display value is ignored, which keeps equals consistent with hashCode.
		 */
		public boolean equals(DisplayItem displayItem) {
			if (((fConstruct == null) && (displayItem.fConstruct == null)) 
			|| ((fConstruct != null) && fConstruct.equals(displayItem.fConstruct))) {
				return true;
			}
			return false;
		}

		@Override
		public boolean equals(Object obj) {
		    if(obj instanceof DisplayItem) {
		        return equals((DisplayItem) obj);
            }
            return false;
    }


		@Override
		public int hashCode() {
			return fConstruct == null ? 0 : fConstruct.hashCode();
	}


	}

	/**
	 * Overrides the base TableModelListener to make sure that when a construct 
	 * is removed from the ConstructTableModel, the current selected construct is not 
	 * reset to something else.
	 */
	private class MyTableModelListener extends CMWTableModelListener {

		private MyTableModelListener() {
			super(ConstructTableModelComboBoxWrapper.this);
		}
		
		/**
		 * 
		 * @see ComboBoxModelWrapperForTableModel.CMWTableModelListener#tableChanged(TableModelEvent)
		 */
		@Override
		public void tableChanged(TableModelEvent e) {
			// cache the current construct 
			AThornhillConstruct oldConstruct = fSelectedConstruct;
			// this will handle most of this case
			super.tableChanged(e);
			if (oldConstruct != null) {
				// restore the cached construct
				setConstruct(oldConstruct);
			}
		}
	}
}
