package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.DataSourceTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A reusable gui component consisting of a table of constructs and an optional
 * search/ filter component for filtering the contents of the table.
 *
 */
public class ConstructTablePanel extends DataSourceTablePanel
{
    private static final long serialVersionUID = -2737085929782996435L;

    private IConstructFilter fConstructFilter;
    
    private ConstructTableModel fConstructTableModel;
    
    private ItemType fItemType;
    
    /**
     * Maximum wait for the construct to appear, in milliseconds.
     */
    private       static final int kSelectAndWaitMaxTime = 3000;
    /**
     * Heartbeat interval between dirty and timeout checks, in milliseconds.
     */
    private       static final int kSelectAndWaitYieldTime = 250;
 
    /**
     * Convenience constructor.
     * See at <code>ConstructTablePanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType itemType, 
     * boolean allowMultipleSelection, boolean showBundle, boolean showDomain, boolean allowSearch, boolean showHeader)</code>. 
     * Parameters <code>showBundle</code> and <code>showHeader</code> are set to <code>true</code>
     * 
     * @param genericServices WS container services
     * @param thornhillUI facet interface to Thornhill "the smart channel"
     * @param constructFilter deselects those constructs the filter approves
     * @param itemType selects those constructs matching this item type
     * @param allowMultipleSelection allow multiple-select in the table that displays the constructs.
     * @param showDomain if the table shall expose the domain column, which holds the name of the domain owning that construct
     * @param allowSearch if a search field shall appear above the table for filtering the rows of the construct table
     */
    public ConstructTablePanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType itemType, 
    							boolean allowMultipleSelection, boolean showDomain,  boolean allowSearch) 
    {
    	// Delegates with showBundle and showHeader both set to true.
    	this(genericServices, thornhillUI, constructFilter, itemType, allowMultipleSelection, true, showDomain, allowSearch, true);
    }
    
    /**
     * Constructor.
     * 
     * @param genericServices WS container services
     * @param thornhillUI facet interface to Thornhill "the smart channel"
     * @param constructFilter deselects those constructs the filter approves
     * @param itemType selects those constructs matching this item type
     * @param allowMultipleSelection allow multiple-select in the table that displays the constructs.
     * @param showBundle if the table shall expose the bundle column, which holds the name of the bundle owning that construct
     * @param showDomain if the table shall expose the domain column, which holds the name of the domain owning that construct
     * @param allowSearch if a search field shall appear above the table for filtering the rows of the construct table
     * @param showHeader if the construct table colum header is shown
     */
    public ConstructTablePanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType itemType, 
											boolean allowMultipleSelection, boolean showBundle, boolean showDomain,
											boolean allowSearch, boolean showHeader) 
    {
    	super(genericServices, thornhillUI);
    	
    	// getNewTableModel reads the item type and the filter, so both fields are assigned before
    	// the table model is initialized.
    	fItemType = itemType;
    	fConstructFilter = constructFilter;
    	initializeTableModel(allowMultipleSelection, allowSearch, showBundle, showDomain, showHeader);
        // The cast relies on fTableModel having been created by initializeTableModel through
        // getNewTableModel.
        fConstructTableModel = (ConstructTableModel) fTableModel;
        fTable.setDefaultRenderer(ConstructTableModel.ConstructWrapper.class, 
                ConstructTableModel.getConstructTableCellRenderer());
    }
    
    /**
     * @see com.dorratra.introscope.console.thornhill.ui.util.DataSourceTablePanel#getNewTableModel(boolean, boolean)
     */
    @Override
    protected DataSourceTableModel getNewTableModel(boolean showBundle, boolean showDomain) 
    {
    	return getThornhillUI().newConstructTableModelInstanceFromItemType(getItemType(), getConstructFilter(), showBundle, showDomain);
    }
    
    /**
     * 
     * @return The type of the constructs managed by this panel
     */
    public ItemType getItemType()
    {
        return fItemType;
    }
    

    /**
     * 
     * @return The construct filter currently used to deselect certain constructs
     */
    protected IConstructFilter getConstructFilter()
    {
        return fConstructFilter;
    }
    
	/**
	 * Tear down all listeners and such.
	 */
	public void tearDownConstructTablePanel()
	{
		fConstructTableModel.tearDownConstructTableModel();
	}
	
    /**
     * @return true if this table has any constructs.
     */
    public boolean hasConstructs()
    {
    	return fConstructTableModel.hasItems();
    }
    
    /**
     * 
     * @return The number of constructs currently in this table.
     */
    public int getNumConstructs()
    {
    	return getNumItems();
    }
    
    /** 
     * Get all <code>AThornhillConstruct</code>s in this table.
     * 
     * @return The populated array of constructs.
     */
    public AThornhillConstruct[] getAllConstructs()
    {
        return fConstructTableModel.getConstructs();
    }
    
    /** 
     * Get all <code>AThornhillConstruct</code>s in this table.
     * 
     * This implementation allows callers to reuse an array of appropriate size.
     * 
     * @param constructs An array to hold the constructs
     * @return The populated array of constructs.
     * @see #getAllConstructs()
     */
    public AThornhillConstruct[] getAllConstructs(AThornhillConstruct[] constructs)
    {
        return fConstructTableModel.getConstructs(constructs);
    }
    
	/**
	 * @return true if a construct is selected in the table
	 */
	public boolean hasSelectedConstructs()
	{
		return hasSelectedItems();
	}
	
	/**
	 * 
	 * @return The constructs of this table that are currently selected
	 */
    public AThornhillConstruct[] getSelectedConstructs()
    {
    	int rows[] = getSelectedRows();
    	AThornhillConstruct[] constructs = new AThornhillConstruct[rows.length];
    	for (int x = 0; x < rows.length; x++)
    	{
    		// Selected rows are view indices. They are mapped through the searcher first, if one
    		// is installed, and then through the sorter to reach the construct model's index.
    		// Swapping these steps would pick the wrong construct whenever the table is filtered
    		// or sorted.
    		int i =  fTableSearcher == null ? rows[x] : fTableSearcher.getModelRow(rows[x]);
    		i = fTableSorterModel.getSortIndex(i);
    		constructs[x] = fConstructTableModel.getConstruct(i);
    	}
    	return constructs;
    }
    
	/**
	 * 
	 * @return the first selected construct of this table.
	 */
    public AThornhillConstruct getSelectedConstruct()
    {
    	AThornhillConstruct[] constructs =  getSelectedConstructs();
    	// Returns null when nothing is selected, so callers must check for it.
    	if (constructs.length == 0)
    		return null;
    	else
        	return constructs[0];
    }
    
	/**
	 * @return true if a single construct is selected in the table 
	 */
	public boolean isConstructSelected()
	{
		return isItemSelected();
	}
    
    /**
     * Sets the specified constructs selected in this table. the first 
     * construct is set to be the only item in selection and any following 
     * are merely added to that selection.
     * @param constructs
     */
    public void setSelectedConstructs(AThornhillConstruct[] constructs)
    {
    	for (int x = 0; x < constructs.length; x++)
    	{
    		// The first construct replaces the current selection and the rest are added to it. An
    		// empty array leaves the selection untouched.
    		if (x == 0)
    			setOrAddSelectedConstruct(constructs[x], false);
    		else
    			setOrAddSelectedConstruct(constructs[x], true);
    	}
    }
    
    private void setOrAddSelectedConstruct(AThornhillConstruct construct, boolean add)
    {
    	int i = fConstructTableModel.getConstructRowIndex(construct);
    	if (i == -1)
    		return;
    	// Converts the model index to the sorter's view index and, if a searcher is installed, on
    	// to the table's view row. A -1 from any lookup means the
    	// construct is not shown, and the selection is then left unchanged.
    	i = fTableSorterModel.viewIndex(i);
    	if (i != -1 && fTableSearcher != null)
    		i = getSearcherViewRow(i);
    	if (i == -1)
    		return;
    	if (add)
    		fTable.getSelectionModel().addSelectionInterval(i, i);
    	else
    		fTable.getSelectionModel().setSelectionInterval(i, i);
		//make it visible
    	Rectangle cell = fTable.getCellRect(i, 0, true);
		if (cell != null)
			fTable.scrollRectToVisible(cell); 
    }
    
    private int getSearcherViewRow(int sorterRow)
    {
    	for (int r = 0; r < fTable.getRowCount(); r++)
    	{
    		if (fTableSearcher.getModelRow(r) == sorterRow)
    			return r;
    	}
    	return -1;
    }
    
    /**
     * Sets the specified construct selected in this table. All previous selections are deselected.
     * @param construct
     */
    public void setSelectedConstruct(AThornhillConstruct construct)
    {
    	setOrAddSelectedConstruct(construct, false);
    }

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.util.DataSourceTablePanel#setAccessibleName(java.lang.String)
	 */
	@Override
	public void setAccessibleName(String name) 
	{
		fTable.getAccessibleContext().setAccessibleName(name);
	}

	/**
	 * @return the accessible name of the construct table
	 */
	public String getAccessibleName()
	{
		return fTable.getAccessibleContext().getAccessibleName();
	}

	/**
	 * Resets the construct table model.
	 */
	public void reset() 
	{
		fConstructTableModel.reset();
	}
	
    /**
     * 
     * An action to setConsumable a <code>BundledConstructPartialCreationParameters</code> or an
     * <code>AESEConstructID</code> and select it in this panel's table.  
     * 
     * The action monitors for changes in the panel's table, up to
     * a predefined timeout, and selects the row of the construct matching the constructID
     * if it appears before the state helper becomes dirty.
     * 
     * @param historyState state helper whose dirty state stops the waiting
     * @return the constructed WaitAndSelectRConstructAction
     */
    public IExtendedAction getWaitAndSelectRConstructAction(StateHelper historyState)
    {
        return new WaitAndSelectRConstructAction(historyState);
    }
    
    /**
     * An action that waits for a given construct ID to show up in the table and then selects its
     * row. A trigger with no ID does nothing.
     */
    private class WaitAndSelectRConstructAction extends AOneWayExtendedAction implements IRowChecker
    {
        private static final long serialVersionUID = 687869502453992823L;

        private StateHelper fStateHelper;
        
        private AESEConstructID fConstructID;
        
        /**
         * Constructor.
         * 
         * @param historyState
         */
        public WaitAndSelectRConstructAction(StateHelper historyState)
        {
        	// This action only consumes input through IExtendedAction_setConsumable and never
        	// produces a value.
        	this.setIsConsumer(true);
        	this.setIsProducer(false);
        	
            fStateHelper = historyState;
        }

        /**
         * Create a WaitAndSelectNodeHelper if we have a valid <code>AESEConstructID</code> 
         */
		public void doTriggerAction(ActionEvent actionEvent)
		{
			// only do something if we have a valid construct ID
			if (fConstructID != null)
			{
				// The helper registers itself as a table model listener and a heartbeat behavior
				// in its constructor. No reference is kept here because it lives through those
				// registrations until it tears itself down.
				new WaitAndSelectNodeHelper(this, fStateHelper);
			}
		}

		/**
		 * Expects an input of type <code>AESEConstructID</code> or <code>BundledConstructPartialCreationParameters</code>
		 * any other type sets the ConstructID to null
		 */
        @Override
        public void IExtendedAction_setConsumable(Object inObject)
        {
            // Any other input, including null, clears the ID, so a following trigger does nothing.
            if (inObject instanceof AESEConstructID)
            {
                fConstructID = (AESEConstructID) inObject;
            }
            else if (inObject instanceof BundledConstructPartialCreationParameters)
            {
                fConstructID = ((BundledConstructPartialCreationParameters) inObject).getContainedConstructID();
            }    
            else
            {
                fConstructID = null;
            }
        }

		@Override
		public boolean IRowChecker_checkRow(int rowNumber) 
		{
			boolean wasSelected = false;
			
	    	// Uses the same view-to-model mapping as getSelectedConstructs. The row number comes
	    	// from an event on the outermost model, so it has to pass through the searcher and the
	    	// sorter before it indexes the construct model.
	    	int x =  fTableSearcher == null ? rowNumber : fTableSearcher.getModelRow(rowNumber);
    		x = fTableSorterModel.getSortIndex(x);
    		AThornhillConstruct constructSelected = fConstructTableModel.getConstruct(x);
			if (constructSelected.getConstructID().equals(fConstructID))
			{
			    wasSelected = true;
			}
			return wasSelected;
		}
    }
    
    /**
     * Decides whether a table row, given as a view row number, holds the construct that is being
     * waited for.
     */
    private interface IRowChecker
    {
    	public boolean IRowChecker_checkRow(int rowNumber);
    }
    
    /**
     * Watches table model changes until a matching row appears, the state helper turns dirty, or
     * the time limit runs out, and then removes all of its registrations.
     */
    private class WaitAndSelectNodeHelper implements TableModelListener
    {
        private final IRowChecker fRowChecker;
        private final CheckDirtyStateBehavior fCheckDirtyStateBehavior;
        private final IRegisteredBehavior fRegisteredHandle;
        
        private WaitAndSelectNodeHelper(IRowChecker rowChecker, StateHelper historyState)
        {
            fRowChecker = rowChecker;
            fCheckDirtyStateBehavior = new CheckDirtyStateBehavior(historyState);
            // Listens on the outermost model, which is the searcher if present and the sorter
            // otherwise. Event row numbers are therefore view rows, which is what
            // IRowChecker_checkRow and changeSelection expect.
            if (fTableSearcher == null)
            	fTableSorterModel.addTableModelListener(this);
            else
            	fTableSearcher.addTableModelListener(this);
            // Polls on the heartbeat every kSelectAndWaitYieldTime (250 ms). With
            // kSelectAndWaitMaxTime at 3000 ms, this gives roughly 12 checks before the wait gives
            // up.
            fRegisteredHandle = getGenericServices().IGenericServices_getHeartbeat().addBehavior(fCheckDirtyStateBehavior, com.dorratra.introscope.workstation.properties.Messages.getString("ConstructTablePanel.DirtyStateBehaviorError_Log"), 
                    true, kSelectAndWaitYieldTime, false);
        }
 
        
         @Override
         public void tableChanged(TableModelEvent inTableChangedEvent)
         {
        	 int rowToSelect = -1;
        	 // events for the whole table report Integer.MAX_VALUE as last row, so stay within the model
        	 int firstRow = Math.max(0, inTableChangedEvent.getFirstRow());
        	 // If the model is empty, lastRow becomes -1 and the loop does not run, so nothing is
        	 // selected.
        	 int lastRow = Math.min(inTableChangedEvent.getLastRow(),
        			 ((TableModel) inTableChangedEvent.getSource()).getRowCount() - 1);
		    	// Every row in the changed range is checked. If several rows match, the last one
		    	// wins.
		    	for (int x = firstRow; x <= lastRow; x++)
		    	{
		    		boolean isRowSelected = fRowChecker.IRowChecker_checkRow(x);
		    		if (isRowSelected)
		    	       	rowToSelect = x;
		    	}
		    	if (rowToSelect != -1) 
		    	{
		    		delayedChangeSelection(rowToSelect);
		            // Tears down after the first event that contains a match. Later model changes
		            // therefore cannot move the selection again.
		            tearDownWaitAndSelectGizmoHelper();
		    	}
         }
         
	    /**
	     * Deferred with invokeLater so that the selection is applied after the table has finished
	     * handling the current event.
	     */
	    private void delayedChangeSelection(final int rowToSelect)
		{
			// the selection change is deferred to the event queue so that it is applied after
			// the table has finished processing the current model change
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					fTable.changeSelection(rowToSelect, rowToSelect, false, false);
				}
			});
		}
        
        public void tearDownWaitAndSelectGizmoHelper()
        {
            // The heartbeat registration is closed first so that no further dirty or timeout check
            // runs while the listener is being removed.
            fRegisteredHandle.close();
            fCheckDirtyStateBehavior.tearDownCheckDirtyStateBehavior();
            if (fTableSearcher == null)
            	fTableSorterModel.removeTableModelListener(this);
            else
            	fTableSearcher.removeTableModelListener(this);
            
        }
        
        private class CheckDirtyStateBehavior implements ITimestampedRunnable
        {
            private final StateHelper fStateHelper;
            private final long fStartTime;
            
            private CheckDirtyStateBehavior(StateHelper historyState)
            {
                fStateHelper = historyState;
                fStartTime = ClockManager.currentTimeMillis();
            }
            
            
            public void ITimestampedRunnable_execute(long dateTime)
            {
                // Stops waiting as soon as the state helper turns dirty or 3000 ms have passed
                // since this behavior was created. The heartbeat timestamp is compared with a
                // start time taken from ClockManager.
                if ((fStateHelper.isDirty()) || (dateTime >= fStartTime + kSelectAndWaitMaxTime))
                {
                    tearDownWaitAndSelectGizmoHelper();
                }
            }

            public void tearDownCheckDirtyStateBehavior()
            {
                // This tears down the StateHelper that was handed to the action. Ending one wait
                // therefore also ends that helper.
                fStateHelper.tearDownStateHelper();
            }
        }
    }
}
